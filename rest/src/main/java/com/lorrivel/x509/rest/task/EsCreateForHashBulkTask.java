package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.x509.rest.common.core.IStandardDetails;
import com.lorrivel.x509.rest.common.core.task.EHashAlgorithm;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.StandardDetails;
import com.lorrivel.x509.rest.common.impl.task.AOneTimeTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

/**
 * Класс, реализующий bulk-задачу платформы,  элементом данных которой является массив байтов хеша  исходного
 * документа.
 */
public class EsCreateForHashBulkTask extends AOneTimeTask<List<byte[]>> {

    /**
     * Список хешей исходных документов, для которых будут сформированы ЭЦП.
     */
    private final List<byte[]> hashesToSign;

    /**
     * Алгоритм формирования хеша исходного документа.
     */
    private final EHashAlgorithm hashAlgorithm;

    /**
     * Конструктор, принимающий на вход контекст группы заявок, список хешей исходных документов  для подписания
     * и алгоритм формирования хеша исходного документа.
     *
     * @param aTicketContext контекст группы заявок.
     * @param aHashesToSign  список хешей исходных документов для подписания.
     * @param aHashAlgorithm алгоритм формирования хеша исходного документа.
     */
    public EsCreateForHashBulkTask(ITicketContext aTicketContext, List<byte[]> aHashesToSign,
                                   EHashAlgorithm aHashAlgorithm) {

        super(aTicketContext);
        // Only the list is checked for null.
        Objects.requireNonNull(aHashesToSign);

        hashesToSign = aHashesToSign;
        hashAlgorithm = aHashAlgorithm;

    }

    /**
     * Returns a callback that supplies a precomputed hash instead of hashing data. oidBytes holds
     * the DER AlgorithmIdentifier that the library asks for. The callback answers with the DER
     * DigestInfo for the configured algorithm, or throws if that is not the one asked for.
     */
    private MessageDigestFunction createMdFunction(EHashAlgorithm aHashAlgorithm, final byte[] aHash) {
        return oidBytes -> {
            ASN1Set algIdSet = new DERSet(ASN1Object.fromByteArray(oidBytes));

            ASN1Encodable[] algIdArray = algIdSet.toArray();

            // An empty set cannot contain the configured algorithm, so it is rejected outright.
            if (algIdArray.length == 0) {
                throw new IllegalArgumentException(
                        "Множина ідентифікаторів хеш-алгоритмів не може бути пустою.");
            }

            // This identifier has no parameters. Matching relies on AlgorithmIdentifier equality,
            // so a requested identifier that carries parameters does not match the same OID.
            AlgorithmIdentifier currentAlgId = new AlgorithmIdentifier(aHashAlgorithm.getOid());
            // The set also collapses duplicate requested identifiers.
            Set<AlgorithmIdentifier> requestedAlgIds = new HashSet<>(algIdArray.length);

            for (ASN1Encodable algId : algIdArray) {
                requestedAlgIds.add(
                        AlgorithmIdentifier.getInstance(ASN1Sequence.getInstance(algId.getEncoded())));
            }

            if (requestedAlgIds.contains(currentAlgId)) {
                // The hash is used as given; its length is checked by the library.
                return new DigestInfo(currentAlgId, aHash).getDEREncoded();
            } else {
                String lMessage = "Хеш-функція, яка була використана для створення хешу даних, "
                    + "не підтримується криптобібліотекою для заданого алгоритму "
                    + "та параметрів ключів";

                // The details list the requested OIDs, comma-separated in HashSet order, together
                // with the configured OID.
                IStandardDetails details = StandardDetails.builder(lMessage)
                                .specificData("RequestedAlgorithmIdentifiers",
                                    requestedAlgIds.stream()
                                    .map(alg -> alg.getAlgorithm().getId())
                                    .collect(Collectors.joining(",")))
                                .specificData("CurrentAlgorithmIdentifier",
                                    currentAlgId.getAlgorithm().getId()).build();

                throw new RuntimeException(details.toString());
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> call() throws Exception {

        CCX509Context cntx = getCryptoContext();
        SignatureCreateOptions.Builder scoBuilder = EsOperationHelper.makeSignatureCreateOptionBuilder(ticketContext);

        List<byte[]> signatures = new ArrayList<>(hashesToSign.size());

        // Nothing is encapsulated here, so these signatures are always detached whatever the
        // ticket's signature type. The output order matches the input order.
        for (byte[] h : hashesToSign) {

            SignedDocument sDocument = cntx.create_signed_document(null);

            sDocument.sign(createMdFunction(hashAlgorithm, h), scoBuilder.build());

            signatures.add(sDocument.get_encoded());

        }

        return signatures;
    }

}
