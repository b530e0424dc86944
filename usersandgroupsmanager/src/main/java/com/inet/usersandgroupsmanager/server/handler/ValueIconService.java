package com.inet.usersandgroupsmanager.server.handler;

import com.inet.authentication.base.LoginManager;
import com.inet.http.error.ServletErrorHandler;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Service to provide icons for field values.
 *
 */
public class ValueIconService extends ServiceMethod<Void, Void>
{

  private static URL placeholderIconUrl;
  
  /**
   * Builds a fully transparent 16x16 PNG as a data URL once for the class. If encoding fails, the
   * URL stays null and placeholder responses write nothing.
   */
  static
  {
    try 
    {
      BufferedImage placeholderImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
      ByteArrayOutputStream temp = new ByteArrayOutputStream();
      ImageIO.write(placeholderImage, "PNG", temp);
      placeholderIconUrl = new URL("data:image/png;base64," + Base64.getEncoder().encodeToString(temp.toByteArray()));
    }
    catch (Throwable th)
    {
      placeholderIconUrl = null;
    }
  }
  
  @Override
  public String getMethodName()
  {
    return "userandgroups.valueicon";
  }

  @Override
  public short getMethodType()
  {
    return 2;
  }

  public Void serveIcon( HttpServletRequest request,
                           HttpServletResponse response,
                           Void v ) throws IOException
  {
    // If the request is not logged in, the method returns without output and leaves the response
    // to the login handling.
    if( !LoginManager.forceLogin( request, response ) )
    {
      return null;
    }
    
    String fieldKey = request.getParameter( "fieldKey" );
    String iconKey = request.getParameter( "iconKey" );
    String sizeParam = request.getParameter( "size" );
    
    // A size that is missing or not a number falls back to 16. A negative or zero size is passed
    // on unchanged.
    int size = 16;
    if (!StringFunctions.isEmpty(sizeParam)) {
      try {
        size = Integer.parseInt(sizeParam);
      } catch (NumberFormatException ignore) {
        size = 16;
      }
    }
    
    // Missing keys are answered with the placeholder rather than an error, so image requests still
    // render.
    if (StringFunctions.isEmpty(fieldKey) || StringFunctions.isEmpty(iconKey)) {
      // missing parameter, return placeholder instead
      servePlaceholderIcon(request, response);
      return null;
    }

    URL url = findIconUrl(fieldKey, iconKey, size);    
    if (url == null) 
    {
      // no icon found, serve the placeholder instead
      url = placeholderIconUrl;
    }
    
    try {
      AngularContentService.serveStaticContent( request, response, url, null, "", true );
    } catch (IOException ex) {
      // A client abort means the connection is gone, so no fallback is written. Other I/O failures
      // retry with the placeholder.
      if (!ServletErrorHandler.isClientAbort(ex)) {
        servePlaceholderIcon(request, response);
      }
    }

    return null;
  }
  
  /**
   * If there is no valid option icon found, answer with a placeholder.
   * 
   * @param request the service request
   * @param response the service response
   * @throws IOException if the response can't be send
   */
  private void servePlaceholderIcon(HttpServletRequest request,
                      HttpServletResponse response) throws IOException 
  {
    if (placeholderIconUrl != null) {
      AngularContentService.serveStaticContent( request, response, placeholderIconUrl, null, "", true );
    }
  }
  
  /**
   * Find the corresponding user field definition and return the requested icon in given size
   * 
   * @param fieldKey the key of the requested field definition
   * @param iconKey the id that identifies the icon.
   * @param size the icon size
   * @return the url of the icon, or null if the icon is not found.
   */
  private static @Nullable URL findIconUrl(@Nonnull String fieldKey, @Nonnull String iconKey, int size) {
    List<FieldDefinition> list = DynamicExtensionManager.getInstance().get( FieldDefinition.class );
    for( FieldDefinition fieldDefinition : list )
    {
      // Only the first user field definition with a matching key is consulted, even if it returns
      // null for this icon key.
      if (fieldDefinition instanceof UserFieldDefinition && fieldKey.equals(fieldDefinition.getFieldKey())) {
        UserFieldDefinition userFieldDefinition = (UserFieldDefinition) fieldDefinition;
        return userFieldDefinition.getIconUrlForSelectOption(iconKey, size);
      }
    }    
    
    return null;
  }

  @Override
  public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
  {
    return serveIcon( request, response, (Void)data );
  }

}
