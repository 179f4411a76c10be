package com.lorrivel.ccx509.core.pkix.ldap;

import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;

/**
 * <p>Клас потоку байтів, що записує дані до LDAP URL (він наслідується
 * від {@link OutputStream} і перезаписує через буфер дані з каталогу,
 * виконуючи LDAP authentication, коли це потрібно).</p>
 */
public class LdapOutputStream extends OutputStream {

    private String url;
    private ByteArrayOutputStream buffer;
    private Hashtable<String, Object> env;
    
    /**
     * <p>Створюємо об'єкт-буфер потоку даних LDAP на основі URL (він
     * наслідується від {@link OutputStream} і перезаписує через буфер
     * дані з каталогу, виконуючи LDAP authentication, коли
     * це потрібно).
     * 
     * @param url URL.
     * @param principal Ім'я принципала для входу до каталогу.
     * @param password Пароль.
     * @throws NullPointerException якщо {@code url} або {@code principal}
     *      дорівнює {@code null}.
     * @throws IllegalArgumentException якщо {@code principal} порожній.
     * @throws IOException 
     */
    public LdapOutputStream(String url, String principal, String password)
            throws IOException
    {
        // Writing always uses a simple bind, so a principal is required. A null password is
        // accepted and becomes an empty string.
        if ((url == null) || (principal == null)) {
            throw new NullPointerException();
        }
        if (principal.isEmpty()) {
            throw new IllegalArgumentException("principal must not be "
                    + "empty string.");
        }
        this.url = url;
        this.env = LdapIoUtils.getEnvironment(principal, password);
        this.buffer = new ByteArrayOutputStream();
    }

    @Override
    public void write(int b) throws IOException { buffer.write(b); }
    @Override
    public void write(byte[] data) throws IOException { buffer.write(data); }
    @Override
    public void write(byte[] data, int off, int len) throws IOException {
        buffer.write(data, off, len);
    }
    /**
     * Data reaches the directory only here. The inherited close does nothing, so closing without
     * flushing writes nothing. The buffer is not cleared, so each flush writes everything written
     * so far.
     */
    @Override
    public void flush() throws IOException { doSave(); }
    
    private void doSave() throws IOException {
        DirContext ctx;
        try {
            ctx = new InitialDirContext(env);
            try {
                NamingEnumeration<SearchResult> searchResults;
                SearchResult sr;
                Attributes atrs;
                searchResults = ctx.search(url, "", null);
                // The entry must already exist; nothing is created.
                if (!searchResults.hasMore()) {
                    throw new IOException("data not found.");
                }
                sr = searchResults.next();
                // Exactly one entry must match, so that a single object is modified.
                if (searchResults.hasMore()) {
                    throw new IOException("LDAP URL points to multiple "
                            + "entries.");
                }
                atrs = sr.getAttributes();
                if (DebugHelper.debugging()) {
                    DebugHelper.println("SearchResults: " +
                            sr);
                    DebugHelper.println("className=" +
                            sr.getClassName());
                    DebugHelper.println("name=" +
                            sr.getName());
                    DebugHelper.println("nameInNamespace=" +
                            sr.getNameInNamespace());
                    DebugHelper.println("relative=" +
                            sr.isRelative());
                    DebugHelper.println("Found attributes: " +
                            atrs.size());
                }
                String objectName = sr.getNameInNamespace();
                NamingEnumeration en = atrs.getAll();
                Attribute attribute;
                // The entry must return exactly one attribute. That attribute's ID names what gets
                // replaced. With none, the write fails, because adding an attribute is not
                // supported.
                if (en.hasMore()) {
                    attribute = (Attribute)en.next();
                    if (en.hasMore()) {
                        throw new IOException("LDAP URL points to multiple "
                            + "attributes.");
                    }
                } else {
                    // adding a new attribute is not supported
                    throw new IOException("Attribute addition not supported "
                            + "yet.");
                }
                DebugHelper.println("Attribute: " + attribute.getID()
                        + "values: " + attribute.size());
                byte[] data = buffer.toByteArray();
                // need to replace attribute content
                ModificationItem[] mods = new ModificationItem[1];
                // REPLACE_ATTRIBUTE discards every existing value of the attribute and stores the
                // whole buffer as one value. An empty buffer stores one zero-length value.
                mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                        new BasicAttribute(attribute.getID(), data));
                ctx.modifyAttributes(objectName, mods);
            } finally {
                ctx.close();
            }
        } catch (NamingException nex) {
            // Unlike LdapInputStream, this wraps the NamingException as the cause.
            throw new IOException("error saving data: " + nex.getExplanation(),
                    nex);
        }
    }
}
