/*
 * Role names of one auth-constraint, filled in directly by WebAppMetaData and read through an
 * iterator.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuthConstraintMetaData {
    List roleNames = new ArrayList();

    public Iterator getRoleNames() { return roleNames.iterator(); }
}
