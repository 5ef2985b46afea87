/*
 * The class name of one listener element, as set by WebAppMetaData.
 */
package jrun.servlet.metadata;

public class ListenerMetaData {
    String listenerClass;

    public String getListenerClass() { return listenerClass; }
}
