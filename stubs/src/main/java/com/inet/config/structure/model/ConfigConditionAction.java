// Stand-in of the host program's ConfigConditionAction (the host is not available; see README.md): an action the
// configuration page takes when a condition on the entered values holds. The plug-in adds none and only names the
// type, so it has no members here.
package com.inet.config.structure.model;

public class ConfigConditionAction {
}
