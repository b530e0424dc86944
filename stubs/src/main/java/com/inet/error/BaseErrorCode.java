// Stand-in of the host program's BaseErrorCode (the host is not available; see README.md).
package com.inet.error;

public enum BaseErrorCode {
    AccessDeniedOrFileNotExists
}
