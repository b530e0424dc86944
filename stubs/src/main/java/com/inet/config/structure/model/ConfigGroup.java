// Stand-in of the host program's ConfigGroup (the host is not available; see README.md): a top-level group of the
// configuration's categories. The plug-in adds none and only names the type, so it has no members here.
package com.inet.config.structure.model;

public class ConfigGroup {
}
