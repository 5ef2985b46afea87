package jrun.jsp;

import javax.servlet.jsp.tagext.TagSupport;

/** A test iteration tag: runs its body count times with the NESTED variable i (declared in the TLD). */
public class LoopTag extends TagSupport {
    private int count, i;

    public void setCount(int count) {
        this.count = count;
    }

    public int doStartTag() {
        i = 0;
        pageContext.setAttribute("i", Integer.valueOf(i));
        // A count of zero or less skips the body entirely.
        return count > 0 ? EVAL_BODY_INCLUDE : SKIP_BODY;
    }

    public int doAfterBody() {
        pageContext.setAttribute("i", Integer.valueOf(++i));
        // i is bumped before the test, so count 3 runs the body with i = 0, 1, 2.
        return i < count ? EVAL_BODY_AGAIN : SKIP_BODY;
    }
}
