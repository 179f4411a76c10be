package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.task.AOneTimeTask;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Класс, реализующий bulk-задачу платформы, элементом данных которой является массив байтов  исходного документа.
 */
public class EsCreateForDataBulkTask extends AOneTimeTask<List<byte[]>> {

    /**
     * Список данных исходных документов, для которых будут сформированы ЭЦП.
     */
    private final List<byte[]> dataToSign;

    /**
     * Конструктор, принимающий на вход контекст группы заявок и список данных исходных документов для подписания.
     *
     * @param aTicketContext контекст группы заявок.
     * @param aDataToSign список данных исходных документов для подписания.
     */
    public EsCreateForDataBulkTask(ITicketContext aTicketContext, List<byte[]> aDataToSign) {
        super(aTicketContext);
        // Only the list itself is checked for null; its elements are not.
        Objects.requireNonNull(aDataToSign);
        dataToSign = aDataToSign;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> call() throws Exception {

        CCX509Context cntx = getCryptoContext();
        // The builder is made once from the ticket. build() is called for each document, so every
        // signature uses the same settings.
        SignatureCreateOptions.Builder scoBuilder = EsOperationHelper.makeSignatureCreateOptionBuilder(ticketContext);

        List<byte[]> signatures = new ArrayList<>(dataToSign.size());

        for (byte[] d : dataToSign) {

            // A new signed document per element keeps one signature per output. The output order
            // matches the input order.
            SignedDocument sDocument = cntx.create_signed_document(null);

            sDocument.sign(new ByteArrayInputStream(d), scoBuilder.build());
            // Signing always reads the data. Content is embedded afterwards and only for ATTACHED
            // tickets; otherwise the result is detached.
            if (ticketContext.getSignatureType() == ESignatureType.ATTACHED) {
                sDocument.encapsulateContentData(d);
            }

            signatures.add(sDocument.get_encoded());

        }

        return signatures;

    }

}
