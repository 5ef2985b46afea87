package jrun.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class UseBeanTEI extends TagExtraInfo
{
    public VariableInfo[] getVariableInfo(TagData data)
    {
        String type = data.getAttributeString("type");
        return new VariableInfo[] {new VariableInfo(data.getId(),
            type != null ? type : data.getAttributeString("class"), true, VariableInfo.AT_BEGIN)};
    }

    public boolean isValid(TagData data)
    {
        return data.getAttributeString("class") != null || data.getAttributeString("type") != null;
    }
}
