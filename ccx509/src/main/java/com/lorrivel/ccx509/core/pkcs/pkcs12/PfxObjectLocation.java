package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Класс, содержащий адрес, по которому из таблицы SafeContents (или AuthSafe)
 * из PFX можно удалить SafeBag с определенным сертификатом.
 *
 * Во время редактирования PFX-контейнера объект PfxObjectLocation позволяет
 * удалить определенный SafeBag (пары ключа или сертификата) из PFX, или заменить этот
 * SafeBag другим (содержащим другой сертификат).
 */
public class PfxObjectLocation
{
    /**
     * If owningSafeContents is non-null, owningSafeBag must be non-null. Both null means the
     * object is not in any table. A bag with null contents is allowed and means the bag is held
     * outside any table.
     */
    private SafeContents owningSafeContents;
    private SafeBag owningSafeBag;

    public PfxObjectLocation(SafeContents owningSafeContents, SafeBag owningSafeBag)
    {
        if (owningSafeContents != null && owningSafeBag == null)
            throw new IllegalStateException("owningSafeBag is null while owningSafeContents is non-null.");

        this.owningSafeContents = owningSafeContents;
        this.owningSafeBag = owningSafeBag;
    }

    /**
     * Возвращает таблицу SafeContents, в которой содержится данный сертификат.
     */
    public SafeContents getOwningSafeContents() {
        return owningSafeContents;
    }

    /**
     * Возвращает SafeBag, в котором находился сертификат, поддерживаемый данным объектом.
     */
    public SafeBag getOwningSafeBag() {
        return owningSafeBag;
    }

    /**
     * Удаляет из PFX сертификат, с которым был ассоциирован данный объект.
     * Если сертификат из PFX уже был удален более ранним вызовом этого метода,
     * то метод ничего не делает, но возвращает true.
     *
     * Возвращает true, если сертификат был удален вызовом данного метода, иначе - false.
     */
    public boolean removeFromPfx()
    {
        if (owningSafeContents != null && owningSafeBag == null)
            throw new IllegalStateException("owningSafeBag is null while owningSafeContents is non-null.");

        // Bags are matched by identity, not equals, so an equal but distinct bag stays in place.
        // Only the first identical occurrence is removed.
        if (owningSafeContents != null && owningSafeBag != null) {
            final Collection<SafeBag> list = owningSafeContents.getBagList();
            // удалить данные из списка
            final Iterator<SafeBag> it = list.iterator();
            boolean result = false;
            while(it.hasNext()) {
                final SafeBag sb = it.next();
                if (sb == owningSafeBag) {
                    it.remove();
                    result = true;
                    break;
                }
            }

            // объект больше не связан ни с одной таблицей
            owningSafeContents = null;
            owningSafeBag = null;
            // False means the bag was no longer in the list; the location is detached either way.
            return result;
        }
        // тут owningSafeContents == null
        owningSafeContents = null;
        owningSafeBag = null;
        // An already detached location is reported as removed.
        return true;
    }

    /**
     * Заменяет данные, соответствующие данному объекту, в соответствующей таблице
     * SafeContents. Если sc == null, то данные SafeBag, сопоставленные данному объекту,
     * удаляются, в остальном:
     *   - если данные сопоставлены с другой (старой) SafeContents, они удаляются из нее,
     *     и в указанную новую sc добавляется bag.
     *   - если данные сопоставлены с той же SafeContents, то
     *     метод заменяет в ней старый safeBag на bag.
     *   - если данные не сопоставлены ни с одной SafeContents, то в указанную
     *     SafeContents добавляется bag, и PfxObjectLocation тоже
     *     начинает указывать на новое место, в котором находится объект.
     */
    public void setLocation(SafeContents sc, SafeBag bag)
    {
        if (sc != null && bag == null)
            throw new IllegalArgumentException("SafeBag cannot be null when SafeContents specified.");

        if (sc == null) {
            // This detaches the bag, and the assignments at the end then leave owningSafeContents
            // null while still remembering bag.
            removeFromPfx();
        }
        else if (owningSafeContents != null) { // сейчас объект находится в одной из таблиц
            if (owningSafeContents == sc) { // заменить имеющийся safeBag
                final List<SafeBag> list = owningSafeContents.getBagList();
                // найти и заменить данные в списке
                final Iterator<SafeBag> it = list.iterator();
                int index = 0;
                while(it.hasNext()) {
                    final SafeBag sb = it.next();
                    if (sb == owningSafeBag) {
                        // Replacing in place keeps the bag's position in the list. set is not a
                        // structural change, and the loop exits right after it.
                        list.set(index, bag);
                        break;
                    }
                    index++;
                }
            }
            else { // в другую sc - сначала удалить данные из текущей таблицы, затем добавить в новую
                // removeFromPfx clears both fields, and they are set again at the end of this
                // method. The new bag goes to the end of sc's list.
                removeFromPfx();
                sc.getBagList().add(bag);
            }
        }
        else { // сейчас PfxObjectLocation описывает место размещения сертификата вне пределов любой из таблиц SafeContents
            // The bag is appended to the end of sc's list.
            sc.getBagList().add(bag);
        }
        // запомнить новое размещение
        owningSafeContents = sc;
        owningSafeBag = bag;
    }

}
