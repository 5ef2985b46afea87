package solberel.util;

public class MetaDataException extends Exception {
}
