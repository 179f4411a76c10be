/*
 * Builds library option builders from a ticket context, one for creating signatures and one for
 * verifying them. The create builder takes the ticket's signature timestamp and certificate
 * embedding settings when no CAdES format is set, or a fixed signature type when one is. It throws
 * for the formats it cannot create.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.x509.rest.common.core.task.ECAdEsType;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.StandardDetails;
import com.lorrivel.x509.rest.common.impl.exception.DetailedException;

/**
 * Вспомогательный класс для подписания данных.
 */
public class EsOperationHelper {

    /**
     * Создание {@link SignatureCreateOptions.Builder} c заданными опциями подписания данных.
     *
     * @param aTicketContext контекст группы заявок. Новый билдер будет сконфигурирован в соответствии  с опциями
     *     данного контекста
     * @return {@link SignatureCreateOptions.Builder}, сконфигурированный в соответствии с опциями контекста.
     */
    static SignatureCreateOptions.Builder makeSignatureCreateOptionBuilder(ITicketContext aTicketContext) {

        // Duplicate signers and the content timestamp apply in both branches below; the rest
        // depends on whether a CAdES format was requested.
        SignatureCreateOptions.Builder scoBuilder = new SignatureCreateOptions.Builder();

        scoBuilder.enableDuplicateSigners(aTicketContext.isDuplicateSign());
        scoBuilder.enableContentTimestamp(aTicketContext.isEmbedDataTs());

        // With a CAdES format set, only the signature type is chosen, and the ticket's signature
        // timestamp and embedding settings are not read.
        if (aTicketContext.getCAdESType() == ECAdEsType.UNDEFINED) {

            scoBuilder = scoBuilder.enableSignatureTimestamp(aTicketContext.isEmbedSignatureTs());

            // An embed type with no case here leaves the builder's default embedding.
            switch (aTicketContext.getEmbedCertificateType()) {

                case SIGNER_CERT:
                    scoBuilder.embedCertificates(
                            SignatureCreateOptions.EmbedOption.SIGNER_ONLY_CERT);
                    break;
                case SIGNER_AND_CA_CERT:
                    scoBuilder.embedCertificates(
                            SignatureCreateOptions.EmbedOption.COMPLETE_CERT_CHAIN);
                    break;
                case SIGNER_CERT_AND_CA_INFO:
                    scoBuilder.embedCertificates(
                            SignatureCreateOptions.EmbedOption.SIGNER_CERT_AND_CA_REFS);
                    break;
                case NOTHING:
                    scoBuilder.embedCertificates(
                            SignatureCreateOptions.EmbedOption.NONE);
                    break;
                default:
                    break;

            }

        } else {

            switch (aTicketContext.getCAdESType()) {
                case CADES_BES:
                    scoBuilder.setSigType(SignedDocumentSigType.CAdES_BES);
                    break;
                case CADES_C:
                    // DsModifyTask accepts CAdES-C and CAdES-EPES as upgrade targets, but creating
                    // them fails here with a detailed exception instead of falling back to another
                    // type.
                    throw new DetailedException(StandardDetails.builder("Формат CAdES-C не підтримується").build());
                case CADES_EPES:
                    throw new DetailedException(StandardDetails.builder("Формат CAdES-EPES не підтримується")
                            .build());
                case CADES_T:
                    scoBuilder.setSigType(SignedDocumentSigType.CAdES_T);
                    break;
                case CADES_X_LONG:
                    scoBuilder.setSigType(SignedDocumentSigType.CAdES_X_Long);
                    break;
                default:
                    break;
            }

        }

        // Set last, after either branch, so every created signature uses the same quirks as the
        // upgrade path in DsModifyTask.
        scoBuilder.setQuirks(SignatureCreateOptions.Quirks.getAllIITQuirksEnabled());

        return scoBuilder;
    }

    /**
     * A {@link SignatureVerifyOptions.Builder} with the ticket's verify options: NOKK
     * compatibility, the skipped validity check and how data and signature timestamps are checked.
     */
    static SignatureVerifyOptions.Builder makeSignatureVerifyOptionBuilder(ITicketContext aTicketContext) {
        // The timestamp options are mapped by enum name, so each ticket value needs a
        // TimestampOption of the same name, or valueOf throws IllegalArgumentException.
        return SignatureVerifyOptions.getBuilder()
                .setAllowDoubleEnvelopedSig(aTicketContext.isNokkCompatible())
                .setSkipValidityCheck(aTicketContext.isSkipCertValidityCheck())
                .setDataTimestampOption(SignatureVerifyOptions.TimestampOption.valueOf(aTicketContext.getDataTsVerifyOption().name()))
                .setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.valueOf(aTicketContext.getSignatureTsVerifyOption().name()));
    }

}
