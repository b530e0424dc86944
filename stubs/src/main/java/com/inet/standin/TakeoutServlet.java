// Stand-in of the host program's "export my data" (takeout) (the host is not available; see README.md): collects the
// TakeoutData of every registered TakeoutDataProvider for an account and answers its entries as JSON.
package com.inet.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataEntry;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataEntry;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * GET {@value #PATH}: the data of the signed-in account; GET {@value #PATH}?user=ID: the data of that account, as far as
 * the providers allow it to the signed-in one. The answer lists the sections ({"title", "entries": [{"label",
 * "text"}]}) of the providers in the order of their priority, each section's entries in theirs. A provider that
 * refuses answers 403 with its message.
 */
public class TakeoutServlet extends HttpServlet {

    /** the path the launcher mounts this servlet at */
    public static final String PATH = "/takeout";

    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        UserManager users = UserManager.getInstance();
        String id = request.getParameter( "user" );
        if( id == null && users.getCurrentUserAccount() == null ) {
            SignInFilter.challenge( response );
            return;
        }
        UserAccount account;
        try {
            account = id == null ? users.getCurrentUserAccount() : users.getUserAccount( new GUID( id ) );
        } catch( IllegalArgumentException e ) {
            account = null;
        }
        if( account == null ) {
            SignInFilter.answer( response, HttpServletResponse.SC_NOT_FOUND, Map.of( "message", "No account " + id ) );
            return;
        }
        List<TakeoutDataProvider> providers = new ArrayList<>( ServerPluginManager.getInstance().get( TakeoutDataProvider.class ) );
        providers.sort( Comparator.comparingInt( TakeoutDataProvider::getPriority ) );
        List<Map<String, Object>> sections = new ArrayList<>();
        try {
            for( TakeoutDataProvider provider : providers ) {
                List<TakeoutData> data = provider.getTakeoutData( account );
                if( data == null ) {
                    continue;
                }
                data = new ArrayList<>( data );
                data.sort( Comparator.comparingInt( TakeoutData::getPriority ) );
                for( TakeoutData section : data ) {
                    sections.add( section( section ) );
                }
            }
        } catch( ClientMessageException | AccessDeniedException e ) {
            SignInFilter.answer( response, HttpServletResponse.SC_FORBIDDEN, Map.of( "message", String.valueOf( e.getMessage() ) ) );
            return;
        }
        SignInFilter.answer( response, HttpServletResponse.SC_OK, sections );
    }

    private static Map<String, Object> section( TakeoutData data ) {
        List<TakeoutDataEntry> entries = new ArrayList<>( data.getEntries() );
        entries.sort( Comparator.comparingInt( TakeoutDataEntry::getPriority ) );
        List<Map<String, String>> rendered = new ArrayList<>();
        for( TakeoutDataEntry entry : entries ) {
            if( entry instanceof TextTakeoutDataEntry ) {
                TextTakeoutDataEntry text = (TextTakeoutDataEntry)entry;
                Map<String, String> item = new LinkedHashMap<>();
                item.put( "label", text.getLabel() );
                item.put( "text", text.getText() );
                rendered.add( item );
            }
        }
        Map<String, Object> section = new LinkedHashMap<>();
        section.put( "title", data.getTitle() );
        section.put( "entries", rendered );
        return section;
    }
}
