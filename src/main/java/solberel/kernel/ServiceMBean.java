package solberel.kernel;

public interface ServiceMBean {
}
