package jrun.ejb;

public class EJBMetaDataPlaceholder {
    public String getJNDIName() { throw new UnsupportedOperationException("skeleton"); }
    public EJBMetaDataPlaceholder() {}
}
