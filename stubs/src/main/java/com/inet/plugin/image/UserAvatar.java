// Stand-in of the host program's UserAvatar (the host is not available; see README.md): the picture of a user.
// The resource noimage.png next to this class is the picture for no user.
package com.inet.plugin.image;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The stand-in keeps no uploaded pictures; it draws a plain square in a colour taken from the account id.
 */
public class UserAvatar {

    /**
     * @param userID the account
     * @param size the width and height in pixels, 1 to 1024
     * @param onlyUploaded true for an uploaded picture only; the stand-in has none
     * @param manager the user store
     * @return a PNG image; null if the account does not exist or onlyUploaded is true
     */
    public static byte[] getAvatar( GUID userID, int size, boolean onlyUploaded, UserManager manager ) {
        if( onlyUploaded || manager.getUserAccount( userID ) == null ) {
            return null;
        }
        int pixels = Math.max( 1, Math.min( size, 1024 ) );
        BufferedImage image = new BufferedImage( pixels, pixels, BufferedImage.TYPE_INT_RGB );
        int hash = userID.hashCode();
        int rgb = Color.HSBtoRGB( ( hash & 0xffff ) / 65536f, 0.45f, 0.8f );
        for( int y = 0; y < pixels; y++ ) {
            for( int x = 0; x < pixels; x++ ) {
                image.setRGB( x, y, rgb );
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write( image, "png", out );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
        return out.toByteArray();
    }
}
