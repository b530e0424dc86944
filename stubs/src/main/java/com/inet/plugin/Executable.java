// Stand-in of the host program's Executable (the host is not available; see README.md).
package com.inet.plugin;

public abstract class Executable {

    public abstract void execute();
}
