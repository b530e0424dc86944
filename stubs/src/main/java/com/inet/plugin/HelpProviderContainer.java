// Stand-in of the host program's HelpProviderContainer (the host is not available; see README.md): collects
// the help providers of the plug-ins, each with the keys of the help pages it adds.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.plugin.help.HelpProviderImpl;

public class HelpProviderContainer {

    private final Map<HelpProviderImpl, String[]> providers = new LinkedHashMap<>();

    /**
     * @param provider the provider
     * @param pageKeys the keys of further help pages the provider adds
     */
    public void add( HelpProviderImpl provider, String[] pageKeys ) {
        providers.put( provider, pageKeys );
    }

    public List<HelpProviderImpl> getProviders() {
        return new ArrayList<>( providers.keySet() );
    }
}
