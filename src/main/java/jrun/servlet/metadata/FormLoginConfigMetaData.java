package jrun.servlet.metadata;

public class FormLoginConfigMetaData {
    public String getFormLoginPage() { throw new UnsupportedOperationException("skeleton"); }
    public String getFormErrorPage() { throw new UnsupportedOperationException("skeleton"); }
    public FormLoginConfigMetaData() {}
}
