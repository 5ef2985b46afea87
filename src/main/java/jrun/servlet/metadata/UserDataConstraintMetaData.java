/*
 * The transport-guarantee text of one user-data-constraint, as set by WebAppMetaData.
 */
package jrun.servlet.metadata;

public class UserDataConstraintMetaData {
    String transportGuarantee;

    public String getTransportGuarantee() { return transportGuarantee; }
}
