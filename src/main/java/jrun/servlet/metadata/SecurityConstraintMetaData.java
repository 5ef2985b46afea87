/*
 * Holds one security-constraint: its web-resource-collections in document order, plus auth and
 * user-data constraints that stay null when web.xml leaves those elements out; WebAppMetaData
 * fills the fields directly.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SecurityConstraintMetaData {
    UserDataConstraintMetaData userDataConstraint;
    AuthConstraintMetaData authConstraint;
    List webResourceCollections = new ArrayList();

    public UserDataConstraintMetaData getUserDataConstraint() { return userDataConstraint; }
    public Iterator getWebResourceCollections() { return webResourceCollections.iterator(); }
    public AuthConstraintMetaData getAuthConstraint() { return authConstraint; }
}
