// Stand-in of the host program's PersistenceException (the host is not available; see README.md): storing
// data failed.
package com.inet.error;

public class PersistenceException extends RuntimeException {
}
