package com.lorrivel.ccx509.core.pkix.ldap;

import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

/**
 * <p>Клас потоку байтів, що читає дані з LDAP URL (він наслідується
 * від {@link InputStream} і попередньо читає для зручності дані з каталогу
 * у буфер).</p>
 */
public class LdapInputStream extends InputStream {

    /**
     * Holds everything read in the constructor. All reads, mark and reset are served from memory,
     * and the directory is not contacted again after construction.
     */
    private ByteArrayInputStream buffer;

    /**
     * <p>Створюємо об'єкт-буфер потоку даних LDAP на основі URL (він
     * наслідується від {@link InputStream} і попередньо читає для
     * зручності дані з каталогу у буфер).</p>
     * 
     * <p>Якщо {@code principal == null || principal.isEmpty()}, то LDAP
     * authentication не виконуватиметься.</p>
     *
     * @param url URL.
     * @param principal Ім'я принципала для входу до каталогу.
     * @param password Пароль.
     * @throws IOException якщо дані не знайдено або сталася помилка каталогу.
     */
    public LdapInputStream(String url, String principal, String password)
            throws IOException
    {
        ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
        Hashtable<String, Object> env = LdapIoUtils.getEnvironment(principal,
                password);
        DirContext ctx;
        try {
            ctx = new InitialDirContext(env);
            try {
                NamingEnumeration<SearchResult> searchResults;
                SearchResult sr;
                Attributes atrs;
                // Существует вероятность, что из запрошенного ресурса вернется
                // несколько бинарных значений, поэтому их "клеим".
                searchResults = ctx.search(url, "", null);
                // An empty search result throws. A result whose attributes carry no byte[] values
                // still succeeds and yields an empty stream.
                if (!searchResults.hasMore()) {
                    throw new IOException("data not found.");
                }
                // now get all the attributes
                while (searchResults.hasMore()) {
                    sr = searchResults.next();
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
                    // Values from every attribute of every entry are written back to back with no
                    // separator. Their boundaries cannot be recovered from the stream.
                    NamingEnumeration en = atrs.getAll();
                    int attrIndex = 0;
                    while (en.hasMoreElements()) {
                        Attribute atr = (Attribute)en.nextElement();
                        if (atr == null) {
                            continue;
                        }
                        String attributeId = atr.getID();
                        if (DebugHelper.debugging()) {
                            DebugHelper.println("ID[" + attrIndex + "]=" +
                                    attributeId + " count: " + atr.size());
                        }
                        for (int i = 0; i < atr.size(); i++) {
                            Object valObj = atr.get(i);
                            // Only byte[] values are kept, and values of any other type are
                            // skipped. The attributes that arrive as byte[] are those listed as
                            // binary in LdapIoUtils.getEnvironment.
                            if (valObj instanceof byte[]) {
                                byte[] encoded = (byte[])atr.get(i);
                                DebugHelper.println("value[" + i + "]:\t" +
                                        " size=" + encoded.length);
                                dataBuffer.write(encoded);
                            } else {
                                DebugHelper.println("value[" + i +
                                        "] has unsupported type: " +
                                        valObj.getClass().getName());
                            }
                        }
                        attrIndex++;
                    }
                }
                // The buffer is assigned only after the whole search has been read. If any step
                // fails, the constructor throws and no partial stream exists.
                buffer = new ByteArrayInputStream(dataBuffer.toByteArray());
            } finally {
                // Runs even when the "data not found" IOException is thrown.
                ctx.close();
            }
        } catch (NamingException nex) {
            // The caller sees an IOException carrying only the naming explanation text.
            throw new IOException("open error: " + nex.getExplanation());
        }
    }
    
    @Override
    public int read() throws IOException { return buffer.read(); }
    @Override
    public int read(byte[] b) throws IOException { return buffer.read(b); }
    @Override
    public int read(byte[] b, int off, int len) throws IOException { 
        return buffer.read(b, off, len); 
    }
    @Override
    public boolean markSupported() { return buffer.markSupported(); }
    @Override
    public void mark(int readAheadLimit) { buffer.mark(readAheadLimit); }
    @Override
    public void reset() { buffer.reset(); }
}
