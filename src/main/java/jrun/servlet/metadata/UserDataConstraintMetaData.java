package jrun.servlet.metadata;

public class UserDataConstraintMetaData {
    public String getTransportGuarantee() { throw new UnsupportedOperationException("skeleton"); }
    public UserDataConstraintMetaData() {}
}
