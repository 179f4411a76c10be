package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;

/**
 * Предоставляет механизм поиска информации о сертификатах в какой либо базе
 * данных.
 */
public interface ICRLProvider {

    /**
     * Проверяет сертификат
     * 
     * @param c Сертификат, состояние которого нужно узнать
     * @param cdate Действует сертификат на определенный день?
     * @return Возвращает:
     *            <ul>
     *               <li> null, если все нормально, сертификат не отозван и
     *               можно его использовать
     *               <li> CCX509RevokedInfo, если найдена запись об отзыве
     *               сертификата на момент проверки.
     *            </ul>
     */
    public CCX509RevokedInfo checkCertificate(CCX509Certificate c, Date cdate)
            throws CCX509Exception;

    /**
     * Закрывает провайдер отзывов, освобождает занимаемые ресурсы.
     */
    public void close();
}
