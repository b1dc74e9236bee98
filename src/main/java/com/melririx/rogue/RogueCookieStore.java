/*
 * Persists HTTP client cookies to a binary file under the app's data directory so they survive
 * restarts. The constructor builds the path, loads every stored record into the in-memory store,
 * then drops expired cookies. Each addCookie call rewrites the whole file from the current cookie
 * set. WriteCookies writes a fixed sequence of fields per cookie, and ReadCookies must read them
 * back in exactly that order. RogueActivity.activity must be set before construction.
 */
package com.melririx.rogue;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class RogueCookieStore extends BasicCookieStore
{
    /**
     * Despite the .txt name, the file holds an object stream of primitive fields.
     */
    String m_strCookiePath;

    public RogueCookieStore()
    {
        m_strCookiePath = String.format("%s/Data/Cookies.txt", RogueActivity.activity.getApplicationInfo().dataDir);
        RogueActivity.Log_d(String.format("[RogueCookieStore] m_strCookiePath: %s", m_strCookiePath));
        ReadCookies();
        // Cookies stored without an expiry come back dated 0 (the epoch), so they are removed here
        // along with truly expired ones.
        clearExpired(new Date());
    }
    private void ReadCookies()
    {
        ObjectInputStream in = null;
        FileInputStream fis = null;
        
        try
        {
            // On a first run the file is absent, and the resulting FileNotFoundException leaves
            // the store empty.
            fis = new FileInputStream(m_strCookiePath);
            in = new ObjectInputStream(fis);
            try
            {
                while ( true )
                {
                    // The field order is name, value, comment, expiry millis, domain, path, secure
                    // flag and version, matching WriteCookies.
                    String name = in.readUTF();
                    String value = in.readUTF();
                    String comment = in.readUTF();
                    Date date = new Date(in.readLong());
                    String domain = in.readUTF();
                    String path = in.readUTF();
                    Boolean secure = in.readBoolean();
                    int version = in.readInt();
                    // Null fields were saved as empty strings, so they come back as empty strings,
                    // not null.
                    BasicClientCookie cookie = new BasicClientCookie(name, value);
                    cookie.setComment(comment);
                    cookie.setDomain(domain);
                    cookie.setExpiryDate(date);
                    cookie.setPath(path);
                    cookie.setSecure(secure);
                    cookie.setVersion(version);
                    // The file already holds it, so it is not written back while being read.
                    super.addCookie(cookie);
                }
            }
            catch ( IOException e )
            {
                // End of the stored cookies
            }
        }
        catch ( FileNotFoundException e )
        {
        }
        catch ( StreamCorruptedException e )
        {
            // Raised when the file lacks a valid object-stream header; cookies read so far are
            // kept.
            RogueActivity.Log_e(e, "StreamCorruptedException");
        }
        catch ( IOException e )
        {
            RogueActivity.Log_e(e, "IOException");
        }
        finally
        {
            if ( fis != null )
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
    private void WriteCookies()
    {
        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;

        try
        {
            // Passing false truncates the file, so each call replaces it with the full current
            // set.
            fileOut = new FileOutputStream(m_strCookiePath, false);
            out = new ObjectOutputStream(fileOut);
            // Includes the cookie that addCookie has just added to the store.
            for ( Cookie cookie : getCookies() )
            {
                if ( cookie.getName() != null )
                    out.writeUTF(cookie.getName());
                else
                    out.writeUTF("");

                if ( cookie.getValue() != null )
                    out.writeUTF(cookie.getValue());
                else
                    out.writeUTF("");

                if ( cookie.getComment() != null )
                    out.writeUTF(cookie.getComment());
                else
                    out.writeUTF("");

                // A missing expiry is written as 0, which ReadCookies turns into an epoch date.
                if ( cookie.getExpiryDate() != null )
                    out.writeLong(cookie.getExpiryDate().getTime());
                else
                    out.writeLong(0);

                if ( cookie.getDomain() != null )
                    out.writeUTF(cookie.getDomain());
                else
                    out.writeUTF("");

                if ( cookie.getPath() != null )
                    out.writeUTF(cookie.getPath());
                else
                    out.writeUTF("");

                out.writeBoolean(cookie.isSecure());

                out.writeInt(cookie.getVersion());
            }
            // Closing the object stream flushes its buffer to the file; the finally block also
            // closes fileOut if writing failed partway.
            out.close();
        }
        catch ( IOException e)
        {
            RogueActivity.Log_e(e, "IOException");
        }
        finally
        {
            if ( fileOut != null )
            {
                try
                {
                    fileOut.close();
                }
                catch ( IOException e)
                {
                }
            }
        }
    }
    @Override
    public synchronized void addCookie(Cookie cookie)
    {
        super.addCookie(cookie);
        // The file is rewritten inside this synchronized method, so another synchronized call on
        // this store cannot change the cookies while they are being saved.
        WriteCookies();

    }
    @Override
    public synchronized void addCookies(Cookie[] cookies)
    {
        super.addCookies(cookies);
    }
}
