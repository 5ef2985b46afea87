package jrun.servlet.metadata;

import java.util.Iterator;

public class SecurityConstraintMetaData {
    public UserDataConstraintMetaData getUserDataConstraint() { throw new UnsupportedOperationException("skeleton"); }
    public Iterator getWebResourceCollections() { throw new UnsupportedOperationException("skeleton"); }
    public AuthConstraintMetaData getAuthConstraint() { throw new UnsupportedOperationException("skeleton"); }
    public SecurityConstraintMetaData() {}
}
