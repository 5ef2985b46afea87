package jrun.servlet.metadata;

import java.util.Iterator;

public class AuthConstraintMetaData {
    public Iterator getRoleNames() { throw new UnsupportedOperationException("skeleton"); }
    public AuthConstraintMetaData() {}
}
