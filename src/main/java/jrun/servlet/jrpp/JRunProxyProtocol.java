package jrun.servlet.jrpp;

/**
 * Command numbers of the JRun proxy protocol (JRPP) between a web server's connector and JRun.
 * An INT is 4 bytes big-endian; a STR is an INT length n and n bytes, one per char (n <= 0: null).
 */
public interface JRunProxyProtocol {
    // web server -> JRun, between requests
    int REQUEST_TEXT = 0;        // STR "Name: value\r\n"... : a request in text form
    int READY = 12;              // no answer when ready, else BUSY and close
    int GET_PROPERTY = 13;       // STR name -> PROPERTY
    int ATTRIBUTE = 18;          // STR name, STR value (echoed back at the end of the response)
    int TARGET = 30;             // STR target
    int REQUEST = 31;            // INT n, n bytes: a request in binary form, the fields below, ended by INT 31
    int REQUEST_CLUSTERED = 39;  // as 31; JRun answers CLUSTER_SEQUENCE first when clustered

    // fields of a binary request (each takes one STR unless noted)
    int REQ_QUERY = 19, REQ_REMOTE_HOST = 20, REQ_REMOTE_ADDR = 21, REQ_METHOD = 22, REQ_URI = 23;
    int REQ_SERVER_NAME = 24, REQ_SERVER_PORT = 25, REQ_PROTOCOL = 26, REQ_PATH_TRANSLATED = 27;
    int REQ_PATH_INFO = 28, REQ_SCRIPT_NAME = 29, REQ_HEADER = 32 /* STR name, STR value */, REQ_SECURE = 33;
    int REQ_REMOTE_USER = 34, REQ_AUTH_TYPE = 35, REQ_SESSION_ID = 42;

    // JRun -> web server while a request is served
    int READ_BODY = 1;           // INT max -> the web server answers INT n and n body bytes (n = 0: body ended)
    int BODY_DATA = 2;           // INT n, n bytes of the response body
    int GET_HEADER = 3;          // STR name -> the web server answers a STR (INT 0: absent)
    int GET_REAL_PATH = 4;       // STR path -> the web server answers a STR (INT 0: unknown)
    int STATUS = 6;              // INT status, STR reason: the first part of a response
    int HEADERS = 7;             // STR "Name: value\r\n"... : all headers (text form)
    int END = 9;                 // the response (or property answer) is complete
    int PROPERTY = 14;           // STR text, answer to GET_PROPERTY, followed by END
    int HEADER = 37;             // STR name, STR value: one header (binary form)
    int BUSY = 38;               // refused or busy; the connection is closed
    int CLUSTER_SEQUENCE = 40;   // INT sequence
    int SERVER_LOAD = 41;        // INT load
}
