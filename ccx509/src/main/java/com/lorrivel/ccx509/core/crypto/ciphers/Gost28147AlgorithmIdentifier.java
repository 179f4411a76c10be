package com.lorrivel.ccx509.core.crypto.ciphers;

import java.text.MessageFormat;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Идентификатор алгоритма шифрования ГОСТ 28147-89.
 *
 */
public class Gost28147AlgorithmIdentifier extends AlgorithmIdentifier {

    /**
     * Never null after construction, because absent or NULL parameters yield the default spec.
     */
    protected final Gost28147AlgorithmParameterSpec spec;

    /**
     * Возвращает значение true, если данный идентификатор алгоритма ГОСТ 28147-89 поддерживается текущей реализацией.
     * @param oid проверяемый идентификатор
     * @return  true, если текущей реализацией поддерживается алгоритм, идентифицированный oid, и false в противном случае.
     */
    public static final boolean oid_supported(DERObjectIdentifier oid)
    {
        // Exactly five identifiers are accepted: ecb, ofb, cfb, imit and wrap.
        return (oid.equals(DSTUObjectIdentifiers.gost28147_ecb) || oid.equals(DSTUObjectIdentifiers.gost28147_ofb) ||
                oid.equals(DSTUObjectIdentifiers.gost28147_cfb) || oid.equals(DSTUObjectIdentifiers.gost28147_imit) ||
                oid.equals(DSTUObjectIdentifiers.gost28147_wrap));
    }

    /**
     * Проверяет, поддерживается ли текущей реализацией данный алгоритм шифрования ГОСТ 28147-89.
     * @param oid идентификатор алгоритма
     * @throws IllegalArgumentException - в случае отсутствия поддержки данного алгоритма.
     */
    protected static final void assert_oid_supported(DERObjectIdentifier oid)
    {
        if (!oid_supported(oid))
            throw new IllegalArgumentException(MessageFormat.format("Непідтримуваний алгоритм: {0}.", oid.getId()));
    }

    /**
     * Создает идентификатор алгоритма алгоритма шифрования ГОСТ 28147-89 на основе объекта.
     * @param objectOrNull исходный объект или null
     * @return идентификатор алгоритма, либо null, если objectOrNull == null
     * @throws IllegalArgumentException - если данный объект не содержит данных
     * идентификатора алгоритма шифрования ГОСТ 28147-89.
     */
    public static Gost28147AlgorithmIdentifier getInstance(Object objectOrNull)
    {
        if (objectOrNull == null)
            return null;

        // Checked before AlgorithmIdentifier, which this class extends, so an existing instance is
        // returned as is instead of being rebuilt.
        if (objectOrNull instanceof Gost28147AlgorithmIdentifier)
            return (Gost28147AlgorithmIdentifier)objectOrNull;

        if (objectOrNull instanceof ASN1Sequence)
            return new Gost28147AlgorithmIdentifier((ASN1Sequence)objectOrNull);

        if (objectOrNull instanceof DERObjectIdentifier)
            return new Gost28147AlgorithmIdentifier((DERObjectIdentifier)objectOrNull);

        if (objectOrNull instanceof AlgorithmIdentifier) {
            AlgorithmIdentifier alg_id = (AlgorithmIdentifier)objectOrNull;
            ASN1ObjectIdentifier oid = alg_id.getAlgorithm();

            // The oid is checked before the parameters are parsed, so an unsupported algorithm
            // fails with its oid in the message.
            assert_oid_supported(oid);

            DEREncodable parameters = alg_id.getParameters();
            // Null parameters give null here, and the constructor turns that into NULL and the
            // default spec.
            Gost28147AlgorithmParameters gost28147_params = Gost28147AlgorithmParameters.getInstance(parameters);

            return new Gost28147AlgorithmIdentifier(oid, gost28147_params);
        }

        // Any other type, including a plain byte array, is rejected.
        throw new IllegalArgumentException(MessageFormat.format("Непідтримуваний об''єкт у фабриці: {0}", objectOrNull.getClass().getName()));
    }

    public Gost28147AlgorithmIdentifier (DERObjectIdentifier objectId)
    {
        // super must run first, so the oid is checked after the base fields are set. An
        // unsupported oid still throws before the object is returned.
        super(objectId, DERNull.INSTANCE);
        assert_oid_supported(objectId);
        spec = new Gost28147AlgorithmParameterSpec();
    }

    /**
     * Создает идентификатор алгоритма шифрования ГОСТ 28147-89
     * @param oid идентификатор
     * @throws NullPointerException  - если oid == null
     * @throws IllegalArgumentException - если oid является недопустимым идентификатором алгоритма шифрования ГОСТ 28147-89.
     */
    public Gost28147AlgorithmIdentifier(String oid)
    {
        super(new DERObjectIdentifier(oid), DERNull.INSTANCE);
        assert_oid_supported(getAlgorithm());
        spec = new Gost28147AlgorithmParameterSpec();
    }

    /**
     * Создает идентификатор алгоритма шифрования ГОСТ 28147-89.
     * @param oid идентификатор алгоритма ГОСТ 28147-89
     * @param parameters параметры алгоритма шифрования ГОСТ 28147-89, либо null, если при шифровании используется
     * стандартный блок замен и значения проверности.
     * @throws IllegalArgumentException - если oid является недопустимым идентификатором алгоритма шифрования ГОСТ 28147-89.
     */
    public Gost28147AlgorithmIdentifier(DERObjectIdentifier oid, Gost28147AlgorithmParameters parameters)
    {
        // A null parameters object is encoded as NULL, which means the default s-box and IV.
        super(oid, parameters == null ? DERNull.INSTANCE : parameters);
        assert_oid_supported(oid);

        if (parameters == null)
            spec = new Gost28147AlgorithmParameterSpec();
        else
            spec = parameters.get_spec();
    }

    /**
     * Создает идентификатор алгоритма шифрования ГОСТ 28147-89.
     * @param seq AlgorithmIdentifier ASN1
     * @throws IllegalArgumentException - если seq является недопустимым идентификатором алгоритма шифрования ГОСТ 28147-89.
     */
    public Gost28147AlgorithmIdentifier(ASN1Sequence seq)
    {
        super(seq);

        // Parameters are parsed only when present and not NULL. A malformed parameter block throws
        // IllegalArgumentException from Gost28147AlgorithmParameters.
        assert_oid_supported(getAlgorithm());

        DEREncodable params_obj = getParameters();

        if (parameters_defined())
        {
            Gost28147AlgorithmParameters params = Gost28147AlgorithmParameters.getInstance(params_obj);
            spec = params.get_spec();
        }
        else
        {
            spec = new Gost28147AlgorithmParameterSpec();
        }
    }

    /**
     * Возвращает спецификацию идентификатора алгоритма шифрования ГОСТ 28147-89.
     * @return спецификация параметров
     */
    public Gost28147AlgorithmParameterSpec get_spec() {
        return spec;
    }

    /**
     * Возвращает значение true, если идентификатором алгоритма шифрования ГОСТ 28147-89 определены параметры алгоритма,
     * и значение false, если шифрование осуществляется при использовании стандартных блока подстановок и
     * значений проверности.
     * @return true, если параметры определены
     */
    public boolean parameters_defined()
    {
        DEREncodable params = getParameters();
        // An absent field and an explicit NULL both count as undefined.
        return !(params == null || params instanceof DERNull);
    }
}
