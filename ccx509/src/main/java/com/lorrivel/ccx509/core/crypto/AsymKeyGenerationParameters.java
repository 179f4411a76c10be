package com.lorrivel.ccx509.core.crypto;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Параметры генерации ключевой пары. 
 */
public class AsymKeyGenerationParameters
{
	/** Минимальная длина ключа RSA (бит). */
	public static final int RSA_MIN_KEYBITLENGTH = 2048;
	
	/** Максимальная длина ключа RSA (бит). */
	public static final int RSA_MAX_KEYBITLENGTH = 8192;
	
	/** Идентификатор алгоритма выработки ключа. */
	private final AlgorithmIdentifier algId;
	
	/** Длина ключа для пар ключей RSA. */
	private final int keyBitLength;
	
	/**
	 * A keyBitLength of 0 means no length is set. The getter documents this for non-RSA keys.
	 */
	private final KeyType keyType;
	private final X500Principal subject;
	private final AlgorithmIdentifier keyIdAlgId;
	private final CryptoConfig cryptoConfig;
	
	/**
	 * Конструктор.
	 * @param cryptoConfig cryptoConfig.
	 * @param subject внутреннее представление X.509 владельца сертификата.
	 * @param algId идентификатор алгоритма выработки ключа.
	 * @param keyIdAlgId идентификатор алгоритма выработки идентификатора ключа.
	 */
	AsymKeyGenerationParameters
		( CryptoConfig cryptoConfig, X500Principal subject, AlgorithmIdentifier algId, KeyType keyType, AlgorithmIdentifier keyIdAlgId )
	{
		// algId, keyType and keyIdAlgId are required. cryptoConfig and subject may be null.
		if( null == algId )
			throw new NullPointerException("null algId is not allowed");
		if( null == keyType )
			throw new NullPointerException("null keyType is not allowed");
		if( null == keyIdAlgId )
			throw new NullPointerException("null keyIdAlgId is not allowed");
		
		this.subject = subject;
		this.algId = algId;
		this.keyType = keyType;
		// This constructor always fixes the length at 0. build() uses it whenever the effective
		// length is 0.
		this.keyBitLength = 0;
		this.keyIdAlgId = keyIdAlgId;
		this.cryptoConfig = cryptoConfig;

	}
	
	/**
	 * Конструктор.
	 * @param cryptoConfig cryptoConfig.
	 * @param subject внутреннее представление X.509 владельца сертификата.
	 * @param algId идентификатор алгоритма выработки ключа.
	 * @param keyBitLength длина ключа для пар ключей RSA; для прочих
	 * 										 игнорируется.
	 * @param keyIdAlgId идентификатор алгоритма выработки идентификатора ключа.
	 */
	AsymKeyGenerationParameters
	( CryptoConfig cryptoConfig, X500Principal subject, AlgorithmIdentifier algId, KeyType keyType, int keyBitLength, AlgorithmIdentifier keyIdAlgId )
	{
		if( null == algId )
			throw new NullPointerException("null algId is not allowed");
		if( null == keyType )
			throw new NullPointerException("null keyType is not allowed");
		if( null == keyIdAlgId )
			throw new NullPointerException("null keyIdAlgId is not allowed");
		
		this.subject = subject;
		this.algId = algId;
		this.keyType = keyType;
		this.keyBitLength = keyBitLength;
		this.keyIdAlgId = keyIdAlgId;
		this.cryptoConfig = cryptoConfig;
	}
	
	/**
	 * Получить настройки криптоконфигурации.
	 */
	public CryptoConfig getCryptoConfig()
	{
		return this.cryptoConfig;
	}
	
	/** Получить идентификатор алгоритма выработки ключа. */
	public AlgorithmIdentifier getAlgorithmId()
	{
		return this.algId;
	}
	
	/** Получить тип ключа. */
	public KeyType getKeyType()
	{
		return this.keyType;
	}
	
	/**
	 * Получить длину ключа для пар ключей RSA.
	 * @return длина ключа (бит).<br>
	 * 					0 - для прочих пар ключей отсутствует.
	 */
	public int getKeyBitLength()
	{return this.keyBitLength;}
	
	/** Получить User Principal владельца сертификата. */
	public X500Principal getSubject()
	{
		return this.subject;
	}
	
	/** Получить идентификатор алгоритма выработки идентификатора ключа. */
	public AlgorithmIdentifier getKeyIdAlgId()
	{
		return this.keyIdAlgId;
	}
	
	/**
	 * Получить Builder для подготовки параметров.
	 */
	public static AsymKeyGenerationParameters.Builder getBuilder()
	{
		return new AsymKeyGenerationParameters.Builder();
	}
	
	/**
	 * Фабрика параметров генерации ключа.
	 */
	public static class Builder
	{
		private AlgorithmIdentifier algId;
		private int keyBitLength;
		private KeyType keyType;
		private X500Principal subject;
		private AlgorithmIdentifier keyIdAlgId;
		private final CryptoConfig cryptoConfig;
		
		public Builder()
		{
			// Uses CryptoConfig.getDefaultConfig(), which later derives keyIdAlgId in every
			// setAlgorithm call.
			this(CryptoConfig.getDefaultConfig());
		}
		
		public Builder(CryptoConfig cryptoConfig)
		{
			this.algId = null;
			this.keyBitLength = 0;
			this.keyType = null;
			this.subject = null;
			this.keyIdAlgId = null;
			this.cryptoConfig = cryptoConfig;
		}
		
		/**
		 * Конструктор. Инициализация текущими значениями.
		 * @param params параметры.
		 */
		public Builder(AsymKeyGenerationParameters params)
		{
			// Copies all fields, including the source's cryptoConfig, so a copy derives key-id
			// algorithms the same way as the original.
			this.algId = params.getAlgorithmId();
			this.keyBitLength = params.getKeyBitLength();
			this.keyType = params.getKeyType();
			this.subject = params.getSubject();
			this.keyIdAlgId = params.getKeyIdAlgId();
			this.cryptoConfig = params.getCryptoConfig();
		}
		
		/**
		 * Установить идентификатор алгоритма выработки ключа.
		 * @param algId идентификатор алгоритма выработки ключа.
		 * @return builder.
		 */
		public AsymKeyGenerationParameters.Builder setAlgorithm(AlgorithmIdentifier algId)
		{
			if( null == algId )
				throw new NullPointerException("algId cannot be null.");
			
			this.algId = algId;
			try
			{
				// Setting the algorithm always re-derives keyIdAlgId from cryptoConfig. An
				// unsupported algorithm becomes IllegalStateException, with algId already
				// replaced.
				this.keyIdAlgId = this.cryptoConfig.getKeyIdAlgIdFromAlgId(algId);
			}
			catch(CCX509UnsupportedAlgorithmException ex)
			{
				throw new IllegalStateException
					(
						"Неможливо встановити алгоритм вироблення ідентифікатора ключа: "
								+ ex.getLocalizedMessage()
					, ex
					);
			}
			
			return this;
		}
		
		/**
		 * Установить параметры генерации ключа.
		 * @param keyGenAlg параметры генерации ключа.
		 * @return builder.
		 */
		public AsymKeyGenerationParameters.Builder setAlgorithm(KeyGenAlgorithm keyGenAlg)
		{
			if( null == keyGenAlg )
				throw new NullPointerException("keyGenAlg cannot be null.");
			
			// For RSA the identifier is rebuilt from the OID alone, so its parameters are dropped.
			// The length comes from keyGenAlg and overwrites any earlier setKeyLength, so call
			// setKeyLength afterwards to override it.
			if (keyGenAlg.getAlgorithmOid().equals(CryptoOids.id_rsaEncryption))
			{
				AlgorithmIdentifier keyGenAlgId = keyGenAlg.getAlgId();
				this.algId = new AlgorithmIdentifier(keyGenAlgId.getAlgorithm());
				this.keyBitLength = keyGenAlg.getKeyLength();
			}
			else
				this.algId = keyGenAlg.getAlgId();
			
			try
			{
				this.keyIdAlgId = this.cryptoConfig.getKeyIdAlgIdFromAlgId(this.algId);
			}
			catch(CCX509UnsupportedAlgorithmException ex)
			{
				throw new IllegalStateException
					("Неможливо встановити алгоритм вироблення ідентифікатора ключа: "
								+ ex.getLocalizedMessage() , ex);
			}
			
			return this;
		}
		
		/**
		 * Установить тип ключа.
		 * @return builder.
		 */
		public AsymKeyGenerationParameters.Builder setKeyType(KeyType keyType)
		{
			if( null == keyType )
					throw new NullPointerException("keyType cannot be null.");
			this.keyType = keyType;

			return this;
		}
		
		/**
		 * Установить длину ключа.
		 * @param keyBitLength длина ключа.
		 * @return builder.
		 */
		public AsymKeyGenerationParameters.Builder setKeyLength(int keyBitLength)
		{
			// Zero is accepted and means "unset". The RSA range of 2048..8192 is enforced only in
			// build().
			if( keyBitLength < 0 )
				throw new IllegalArgumentException
					("Довжина ключа не може бути від'ємною: " + keyBitLength);
			this.keyBitLength = keyBitLength;
			
			return this;
		}
		
		/**
		 * Установить алгоритм по открытому ключу сертификата.
		 * @param cert сертификат.
		 * @return builder.
		 */
		public AsymKeyGenerationParameters.Builder setAlgorithm
			(CCX509Certificate cert)
		{
			SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
			
			return setAlgorithm(spki);
		}
		
		public AsymKeyGenerationParameters.Builder setAlgorithm(PublicKey pubKey)
		{
			SubjectPublicKeyInfo spki = JCEHelper.getSpkiFromPublicKey(pubKey);
			return setAlgorithm(spki);
		}
		
		public AsymKeyGenerationParameters.Builder setAlgorithm(SubjectPublicKeyInfo spki)
		{
			// The SPKI algorithm identifier is taken as is, parameters included.
			this.algId = spki.getAlgorithmId();
			
			//При использовании RSA устанавливаем длину ключа из структуры spki.
			if ( algId.getAlgorithm().equals(CryptoOids.id_rsaEncryption) )
			{
				try
				{
					// The RSA key size is the bit length of the modulus of the public key in the
					// SPKI. Any failure is rethrown as IllegalArgumentException: no provider or a
					// bad encoding.
					byte[] spkiBytes = spki.getDERObject().getDEREncoded();
					RSAPublicKey rsaPubKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
							.generatePublic(new X509EncodedKeySpec(spkiBytes));
					this.keyBitLength = rsaPubKey.getModulus().bitLength();
				}
				catch (Exception e)
				{
					throw new IllegalArgumentException
						( "Помилка встановлення параметрів RSA: "
								+ e.getLocalizedMessage()
						, e
						);
				}
			}
			else
			{
				// A non-RSA SPKI must carry algorithm parameters, or it is rejected before
				// keyIdAlgId is derived.
				DEREncodable derParams = this.algId.getParameters();
				if ( null == derParams )
				{
					throw new IllegalArgumentException
						("Відсутні параметри ідентифікатора алгоритма.")
				;}
			}
			
			try
			{
				this.keyIdAlgId = this.cryptoConfig.getKeyIdAlgIdFromAlgId(this.algId);
			}
			catch(CCX509UnsupportedAlgorithmException ex)
			{
				throw new IllegalStateException
					("Неможливо встановити алгоритм вироблення ідентифікатора ключа: "
								+ ex.getLocalizedMessage(), ex
					);
			}
			
			return this;
		}
		/** Установить User Principal владельца сертификата. */
		public AsymKeyGenerationParameters.Builder setSubject
			(X500Principal subject)
		{
			// null is accepted and reaches the parameters unchanged.
			this.subject = subject;
			return this;
		}
		
		/**
		 * Построить параметры генерации пары ключей ЭЦП.
		 * @return параметры генерации.
		 */
		public AsymKeyGenerationParameters build()
		{
			// algId and keyType must be set before build(). Each missing one gives
			// IllegalStateException.
			if ( null == this.algId )
				throw new IllegalStateException
					("Не встановлені параметри алгоритму виробляємого ключа.")
				;
			
			if( null == this.keyType )
				throw new IllegalStateException
					("Не встановлен тип виробляємого ключа.");

			// RSA needs a length in 2048..8192 inclusive. For example, 0 and 1024 are rejected,
			// while 2048, 4096 and 8192 pass.
			int keyBitLength = this.keyBitLength;
			if ( this.algId.getAlgorithm().equals(CryptoOids.id_rsaEncryption) )
			{//RSA
				if ( 0 == keyBitLength )
					throw new IllegalStateException
						("Не встановлена довжина виробляємого ключа.")
					;
				if ( keyBitLength < AsymKeyGenerationParameters.RSA_MIN_KEYBITLENGTH )
					throw new IllegalStateException( String.format(
						"Довжина ключа RSA не може бути меншою %d, встановлена %d."
						, AsymKeyGenerationParameters.RSA_MIN_KEYBITLENGTH
						, keyBitLength
						) );
				if ( keyBitLength > AsymKeyGenerationParameters.RSA_MAX_KEYBITLENGTH )
					throw new IllegalStateException( String.format(
						"Довжина ключа RSA не може бути більшою за %d, встановлена %d."
						, AsymKeyGenerationParameters.RSA_MAX_KEYBITLENGTH
						, keyBitLength
						) );
			}
			
			// keyIdAlgId is derived here only if no setAlgorithm call has already filled it.
			if ( null == this.keyIdAlgId )
				//Попытка автоматического назначения идентификатора
				// алгоритма выработки идентификатора ключа.
				try
				{
					this.keyIdAlgId = this.cryptoConfig.getKeyIdAlgIdFromAlgId(this.algId);
				}
				catch(CCX509UnsupportedAlgorithmException ex)
				{
					throw new IllegalStateException
						("Неможливо встановити алгоритм вироблення ідентифікатора ключа: "
									+ ex.getLocalizedMessage(), ex
						);
				}
			
			final AsymKeyGenerationParameters params;
			// For non-RSA keys, a nonzero length set with setKeyLength is still passed through to
			// the parameters.
			if ( 0 == keyBitLength )
				params = new AsymKeyGenerationParameters(this.cryptoConfig, this.subject, this.algId, this.keyType, this.keyIdAlgId);
			else
				params = new AsymKeyGenerationParameters(this.cryptoConfig, this.subject, this.algId, this.keyType, keyBitLength, this.keyIdAlgId);
			
			return params;
		}
	}
}
