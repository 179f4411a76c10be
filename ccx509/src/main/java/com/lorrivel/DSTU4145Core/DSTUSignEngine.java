/*
 * Computes and checks DSTU 4145 digital signatures over a binary-field elliptic curve, with the
 * message hashed by GOST 34.311 first. Callers run init, then feed data through the update
 * overloads, then call sign or verify; both finish the hash and pass its big-endian value to
 * generateSignature or verifySignature. Those two map the hash into the field, and signing draws a
 * fresh secret e per attempt through genPresign. The key, its parameters and the hash object are
 * per-instance state set by init, while the debug-output switch and stream are static and shared
 * by every instance.
 */
package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECFieldElement;
import com.lorrivel.DSTU4145Core.math.ec.ECPoint;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.G3411Hash;
import com.ixrodor.util.PLYUtils;

import java.io.PrintStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

public class DSTUSignEngine implements Cloneable
{
	/** * Включить вывод отладочной информации в debugOut */
	public static boolean enableDebugOutput = false;
	/**
	 * Static, so setting enableDebugOutput or debugOut affects all engines at once; output is
	 * written only from generateSignature and verifySignature.
	 */
	public static PrintStream debugOut = System.out;
	/** * Параметры цифровой подписи */
	protected DSTUSignParams m_params;
	/** * Ключ цифровой подписи (открытый или закрытый, в зависимости от типа операции) */
	protected DSTUKey m_key;
	/** * Датчик случайных или псевдо-случайных чисел */
	protected SecureRandom m_rnd;
	/** * ГОСТ34.311 */
	protected G3411Hash m_hash;
	/** * True, если включен режим тестирования */
	protected boolean m_bDebug = false;
	/** * Секретный параметр e -- используется в режиме тестирования */
	protected BigInteger m_bnE;
	/** * True, если режим подписи данных */
	protected boolean signing_mode;

	/**
	 * Holds one attempt's secret e together with x(eP), the x coordinate of e times the base
	 * point, which generateSignature multiplies by the hashed message.
	 */
	static class DSTUPresign
	{
		public ECFieldElement m_feFe;
		public BigInteger m_bnE;
	}

	@Override
	public Object clone()
	{
		// The copy gets its own hash state but still shares the parameters, key and random source
		// with this engine.
		return new DSTUSignEngine(this);
	}

	public DSTUSignEngine(DSTUSignEngine right)
	{
		m_params = right.m_params;
		m_key = right.m_key;
		m_rnd = right.m_rnd;
		// Copying the hash means a clone taken mid-stream can be finished independently without
		// disturbing this engine's digest.
		m_hash = new G3411Hash(right.m_hash);
		m_bDebug = right.m_bDebug;
		m_bnE = right.m_bnE;
		signing_mode = right.signing_mode;
	}

	/**
	 * Конструктор
	 *
	 * @param rnd
	 * датчик случайных или псевдо-случайных чисел
	 */
	public DSTUSignEngine(SecureRandom rnd)
	{
		m_rnd = rnd;
	}

	/**
	 * Конструктор
	 */
	public DSTUSignEngine()
	{
		// The no-argument constructor falls back to the package's own DSTU4145Rnd as the random
		// source.
		m_rnd = new DSTU4145Rnd();
	}

	/**
	 * Инициализирует внутреннее состояние объекта для подписи или проверки подписи
	 *
	 * @param bForSigning
	 * при {@code true} -- инициализация для подписи; при {@code false}
	 * -- инициализация для верификации
	 * @param key
	 * закрытый (для подписи) или открытый (для вереификации) ключ
	 * @throws InvalidKeyException
	 * неправильный ключ
	 */
	public void init(boolean bForSigning, DSTUKey key) throws InvalidKeyException
	{
		// The key and mode are stored before the type check, so a rejected key still replaces the
		// previous m_key and signing_mode.
		m_key = key;

		signing_mode = bForSigning;

		// Проверить, что если в режиме подписи, то ключ должен быть закрытым,
		if (bForSigning)
		{
			if (!(key instanceof DSTUPrivateKey))
				throw new InvalidKeyException("Ключ не является экземпляром секретного ключа ЦП");
		}
		// а если в режиме проверки, то ключ должен быть открытым
		else
		{
			if (!(key instanceof DSTUPublicKey))
				throw new InvalidKeyException("Ключ не является экземпляром открытого ключа ЦП");
		}

		m_params = key.getParams();
		// When the parameters carry no S-box, a default G28147Sblock is used; a new hash object is
		// built on every init, discarding any data hashed earlier.
		G28147Sblock Sblock = m_params.getSblock();
		if (Sblock == null)
			Sblock = new G28147Sblock();
		m_hash = new G3411Hash(Sblock);
	}

	/**
	 * Обновляет внутреннее состояние хэш-функции данными из указанного буфера
	 *
	 * @param data
	 * исходные данные
	 * @param nOffset
	 * смещение в байтах относительно начала буфера
	 * @param nLength
	 * длина данных в байтах
	 */
	public void update(byte[] data, int nOffset, int nLength)
	{
		m_hash.Update(data, nOffset, nLength);
	}

	/**
	 * Обновляет внутреннее состояние хэш-функции данными из указанного массива байт
	 *
	 * @param data
	 * исходные данные
	 */
	public void update(byte[] data)
	{
		m_hash.Update(data, 0, data.length);
	}

	/**
	 * Обновляет внутреннее состояние хэш-функции одним байтом
	 *
	 * @param b
	 * исходные данные
	 */
	public void update(byte b)
	{
		// Wraps the single byte in a one-element array so the same Update path is used.
		byte[] data = new byte[1];
		data[0] = b;
		m_hash.Update(data, 0, 1);
	}

	/**
	 * Верифицирует полученную цифровую подпись
	 *
	 * @param sign
	 * значение цифровой подписи в формате big-endian
	 * @return
	 * true, если подпись корректна, иначе false
	 */
	public boolean verify(byte[] sign)
	{
		// Finishes the digest for everything passed to update since init, then verifies against
		// the decoded (r, s) pair.
		m_hash.Final();
		byte[] h = m_hash.get_hash_be();
		DSTUSignature s = new DSTUSignature(sign);
		return verifySignature(h, s);
	}

	/**
	 * Формирует цифровую подпись
	 *
	 * @return
	 * значение цифровой подписи в формате big-endian
	 */
	public byte[] sign()
	{
		m_hash.Final();
		byte[] h = m_hash.get_hash_be();
		DSTUSignature s = generateSignature( h );
		// The encoding width comes from getMinSignSize, so it depends only on the base point order
		// and not on the actual sizes of r and s.
		return s.getEncoded( getMinSignSize() );
	}

	/**
	 * Отображает хэш в поле GF(2^m)
	 * @param byHash
	 * входной массив данных
	 * @return
	 * элемент поля или null, если хэш короче 20 байт
	 */
	protected ECFieldElement hashToFieldElement( byte[] byHash )
	{
		// если длина хэша меньше стандартных 20 байт, то вернуть null
		if( byHash.length < 20 )
			return null;
		// скопировать в буфер младшие байты хэша,
		// усечённого до степени поля m
		int nH = byHash.length * 8;
		// Truncates to the field degree m. Example: a 32-byte hash with m = 163 gives nH = 163, a
		// 21-byte buffer taken from the last 21 hash bytes, and mask 0xff >>> 5 = 0x07, leaving
		// 20*8 + 3 = 163 bits.
		if( nH > m_params.getField().getM() )
		{
			nH = m_params.getField().getM();
		}

		byte[] byH = new byte[ ( ( nH + 7 ) & ~7 ) / 8 ];
		System.arraycopy( byHash, byHash.length - byH.length, byH, 0, byH.length );
		// отбросить лишние старшие биты первого байта
		// например, если ( nH mod 8 ) = 6, то надо отбросить 2 бита
		int nMask = 0xff >>> ( ( ( nH + 7 ) & ~7 ) - nH );
		byH[ 0 ] &= nMask;

		BigInteger bnHash =
				new BigInteger( 1, byH );
		//отработка равенства нулю
		if( bnHash.compareTo( BigInteger.ZERO ) == 0 )
			bnHash = BigInteger.ONE;

		ECFieldElement feH =
				new ECFieldElement.F2m( m_params.getField(), bnHash );
		return feH;
	}

	/**
	 * Same mapping as hashToFieldElement except that the hash is cut to the bit length of the base
	 * point order n rather than to m; verifySignature tries it only after the first mapping fails
	 * to match.
	 */
	protected ECFieldElement hashToFieldElement_buggy( byte[] byHash )
	{
		// если длина хэша меньше стандартных 20 байт, то вернуть null
		if( byHash.length < 20 )
			return null;
		// скопировать в буфер младшие байты хэша,
		// усечённого до битовой длины порядка базовой точки
		int nH = byHash.length * 8;
		int bitlength = m_params.getBasePointOrder().bitLength();
		if( nH > bitlength )
		{
			nH = bitlength;
		}

		byte[] byH = new byte[ ( ( nH + 7 ) & ~7 ) / 8 ];
		System.arraycopy( byHash, byHash.length - byH.length, byH, 0, byH.length );
		// отбросить лишние старшие биты первого байта
		// например, если ( nH mod 8 ) = 6, то надо отбросить 2 бита
		int nMask = 0xff >>> ( ( ( nH + 7 ) & ~7 ) - nH );
		byH[ 0 ] &= nMask;

		BigInteger bnHash =
				new BigInteger( 1, byH );
		//отработка равенства нулю
		if( bnHash.compareTo( BigInteger.ZERO ) == 0 )
			bnHash = BigInteger.ONE;

		ECFieldElement feH =
				new ECFieldElement.F2m( m_params.getField(), bnHash );
		return feH;
	}

	/**
	 * Генерация DSTU4145 подписи
	 * @param byHash
	 * значение хеш-функции
	 * @return
	 * нагенерированная цифровая подпись
	 * @throws IllegalArgumentException
	 * если произошла ошибка при генерации подписи
	 */
	public DSTUSignature generateSignature( byte[] byHash )
			throws IllegalArgumentException
	{
		// A null result means the hash was shorter than 20 bytes, which is reported as
		// IllegalArgumentException before any random value is drawn.
		ECFieldElement feH = hashToFieldElement( byHash );

		// если возникла ошибка при приведении хэша к элементу поля, генерируем исключение
		DSTUPrivateKey priKey = ( DSTUPrivateKey )m_key;
		if( feH == null )
			throw new IllegalArgumentException( "Illegal hash value" );

		// Each pass draws a new e; it repeats only when y or s comes out zero, and in debug mode
		// those cases throw instead since e cannot change.
		while( true )
		{
			BigInteger bnS;

			DSTUPresign pre = genPresign();
			ECFieldElement feY = feH.multiply( pre.m_feFe );

			//отработка нулевого значения y
			if( feY.toBigInteger().compareTo( BigInteger.ZERO ) == 0 )
			{
				if( !m_bDebug )
					continue;
				else
					throw new IllegalArgumentException(
							"illegal value of secret parameter in debug mode" );
			}

			// r is y = h * x(eP) read as an integer and cut to one bit fewer than the order n has,
			// which keeps r below n.
			BigInteger bnR = DSTUUtils.truncate( feY.toBigInteger(),
					m_params.m_BasePointOrder.bitLength() - 1 );
			// s = (d * r + e) mod n, with d the private scalar.
			bnS = priKey.getPrivateKey().multiply( bnR );
			bnS = bnS.add( pre.m_bnE );
			bnS = bnS.mod( m_params.getBasePointOrder() );

			if( bnS.compareTo( BigInteger.ZERO ) != 0 )
			{
				// Debug mode is cleared after the first successful signature, so a fixed e is used
				// for exactly one signature.
				m_bDebug = false;
				BigInteger bnR1 = bnR;
				BigInteger bnS1 = bnS;

				DSTUSignature sign = new DSTUSignature( bnR1, bnS1 );

				if( enableDebugOutput )
				{
					debugOut.println( "Message hash:\t" + DSTUUtils.toHex( DSTUUtils.reverseArray( byHash ) ) );
					debugOut.println( "Signature R:\t" + DSTUUtils.toHex( PLYUtils.BigIntegerToBigBytes( sign.getR() ) ) );
					debugOut.println( "Signature S:\t" + DSTUUtils.toHex( PLYUtils.BigIntegerToBigBytes( sign.getS() ) ) );
					debugOut.println( "params: " + m_params.toString() );
				}

				return sign;
			}
			else
			{
				if( m_bDebug )
					throw new IllegalArgumentException(
							"illegal value of secret parameter in debug mode" );
			}
		}
	}

	/**
	 * Верификация DSTU4145 цифровой подписи
	 * @param byHash
	 * значение хеш-функции
	 * @param sign
	 * цифровая подпись
	 * @return
	 * результат проверки цифровой подписи : true или false
	 */
	public boolean verifySignature( byte[] byHash, DSTUSignature sign )
	{
		//parsing values from class DSTUSignature
		BigInteger bnR = sign.getR();
		BigInteger bnS = sign.getS();
		DSTUPublicKey pubKey = ( DSTUPublicKey )m_key;

		if( enableDebugOutput )
		{
			debugOut.println( "Message hash:\t" + DSTUUtils.toHex( DSTUUtils.reverseArray( byHash ) ) );
			debugOut.println( "Signature R:\t" + DSTUUtils.toHex( PLYUtils.BigIntegerToBigBytes( sign.getR() ) ) );
			debugOut.println( "Signature S:\t" + DSTUUtils.toHex( PLYUtils.BigIntegerToBigBytes( sign.getS() ) ) );
			DSTUPoint pubKeyPoint = pubKey.getPublicKey( false );
			debugOut.println( "Public key X:\t" + DSTUUtils.toHex( PLYUtils.BigIntegerToBigBytes( pubKeyPoint.getX() ) ) );
			debugOut.println( "Public key Y:\t" + DSTUUtils.toHex( PLYUtils.BigIntegerToBigBytes( pubKeyPoint.getY() ) ) );
			debugOut.println( "params: " + m_params.toString() );
		}

		//r и s должны лежать в интервале (0, n)
		if( bnR.compareTo( m_params.m_BasePointOrder ) < 0 && bnR.compareTo(
				BigInteger.ZERO )
				!= 0 )
			if( bnS.compareTo( m_params.m_BasePointOrder ) < 0 && bnS.compareTo(
					BigInteger.ZERO )
					!= 0 )
			{
				//приведение хэша к элементу поля
				ECFieldElement feH = hashToFieldElement( byHash );

				// если возникла ошибка при приведении хэша
				// к элементу поля, выходим из функции с отрицательным результатом
				if( feH == null )
					return false;
				//Q=[-dP]
				ECPoint ptP = m_params.getBasePointEC();
				ECPoint ptQ = pubKey.toECPoint();
				// With Q = -dP and s = d*r + e, sP + rQ equals eP, so x(R) reproduces the signer's
				// x(eP).
				ECPoint ptR = ( ptP.multiply( bnS ).add( ptQ.multiply( bnR ) ) );
				// вычисляем y = h * x(R)
				ECFieldElement feY = ptR.getX().multiply( feH );
				BigInteger bnY = feY.toBigInteger();
				// Truncated exactly as in generateSignature so the two values are compared at the
				// same width.
				bnY = DSTUUtils.truncate( bnY, m_params.m_BasePointOrder.bitLength() - 1 );
				if( bnY.compareTo( bnR ) != 0 )
				{
					// повторная проверка с альтернативным отображением хэша
					feH = hashToFieldElement_buggy( byHash );

					// если возникла ошибка при приведении хэша
					// к элементу поля, выходим из функции с отрицательным результатом
					if( feH == null )
						return false;
					// вычисляем y = h * x(R)
					feY = ptR.getX().multiply( feH );
					bnY = feY.toBigInteger();
					bnY = DSTUUtils.truncate( bnY, m_params.m_BasePointOrder.bitLength() - 1 );
					if( bnY.compareTo( bnR ) != 0 )
						return false;
					return true;
				}
				else
					return true;
			}
		// Reached only when r or s is out of range.
		return false;
	}

	/**
	 * Outside debug mode it loops until it finds a positive e whose point eP has a nonzero x
	 * coordinate; in debug mode it tries the fixed m_bnE once and throws RuntimeException if x(eP)
	 * is zero.
	 */
	protected DSTUPresign genPresign()
	{
		ECFieldElement xr = null;
		DSTUPresign pre = new DSTUPresign();

		do
		{
			//генерация случайного e и вычисление Fe = x(eP)
			if( m_bDebug )
				pre.m_bnE = m_bnE;
			else
				do
					pre.m_bnE = new BigInteger( m_params.getBasePointOrder().bitLength(), m_rnd );
				while( pre.m_bnE.compareTo( BigInteger.ZERO ) <= 0 );
			ECPoint P =
					m_params.getBasePointEC().multiply( pre.m_bnE );
			if( P.getX().toBigInteger().compareTo( BigInteger.ZERO ) > 0 )
			{
				xr = P.getX();
				pre.m_feFe = xr;
				return pre;
			}
		}
		while( !m_bDebug );

		throw new RuntimeException( "Invalid 'e' debug parameter value." );
	}

	/**
	 * Включить режим тестирования (секретный параметр e используется из
	 * значения параметра, указанном в аргументе)
	 * @param e
	 * секретный параметр e
	 */
	public void enableDebugMode( BigInteger e )
	{
		// Also affects the first signature of any engine cloned from this one before that
		// signature is made, because the clone copies both fields.
		m_bDebug = true;
		m_bnE = e;
	}

	public int getMinSignSize()
	{
		// Twice the order's bit length rounded up to a multiple of 8; for example a 163-bit n
		// gives 2 * 168 = 336.
		int size = m_params.m_BasePointOrder.bitLength();
		size = 2 * ( ( size + 7 ) & ~7 );
		return size;
	}

}
