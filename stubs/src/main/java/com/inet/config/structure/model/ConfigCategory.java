// Stand-in of the host program's ConfigCategory (the host is not available; see README.md): a category (a page) of
// the configuration. The plug-in adds none and only names the type, so it has no members here.
package com.inet.config.structure.model;

public class ConfigCategory {
}
