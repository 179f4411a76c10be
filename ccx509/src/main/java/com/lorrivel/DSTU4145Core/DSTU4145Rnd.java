package com.lorrivel.DSTU4145Core;

import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

public class DSTU4145Rnd extends SecureRandom {

	private static final long serialVersionUID = 9029152766907018166L;
	protected G28147Key m_key; //ключ гаммирования
	protected G28147Sblock m_Sblock; //таблица подстановки гаммирования
	protected byte[] m_S; //значение "разряженного гамма"
	protected byte[] m_X = new byte[8]; //период гамма
	protected byte[] m_I = new byte[8]; //значение счетчика
	
	/** Конструктор порождения датчика псевдослучайных бит */
	public DSTU4145Rnd() {
		super();
		do_init();
	}

	protected DSTU4145Rnd(byte[] seed) {
		super(seed);
		do_init();
	}

	
	/**
	 * The counter holds the time low byte first, so a time of 0x0102 gives m_I[0]=0x02 and
	 * m_I[1]=0x01.
	 */
	protected void do_init() {
		try {
			//прочитать из ГСПСЧ T=256 бит на ключ
			m_key = new G28147Key(SecureRandom.getSeed(32) );
			//прочитать из ГСПСЧ T=64 бит на значение S - ключ выработки гаммы			
			m_S = SecureRandom.getSeed(8);
			//сгенерировать произвольную таблицу подстановки
			m_Sblock = new G28147Sblock();
		} catch (InvalidKeyException e) {
		}
		//получить текущее время в мс.
		long lTime = System.currentTimeMillis();
		//сформировать значение счетчика
		for(int i=0;i<8;i++)
			m_I[i] = (byte)((lTime>>>(i*8))&0xFF);
	}
	//! \brief Конструктор порождения датчика псевдослучайных бит
	//! \param[in] Sblock - таблица замен
	//! \param[in] key - ключ
	//! \param[in] S - значение S - разряженного гаммы
	public DSTU4145Rnd(G28147Sblock Sblock, G28147Key key, byte[] S) {
		m_Sblock = Sblock; 
		m_key = key;
		//проверить параметр
		if(S.length<8)				
  		throw new IllegalArgumentException("параметр S должен иметь длину 8 байт");
		//зарегистрировать S
		m_S = new byte[8];
		// Only the first 8 bytes of S are used. The copy keeps nextBit's updates to m_S out of the
		// caller's array.
		System.arraycopy(S, 0, m_S, 0, m_S.length);
		//вывести I как текущее время в мс
		long lTime = System.currentTimeMillis();
		//сформировать значение счетчика
		for(int i=0;i<8;i++)
			m_I[i] = (byte)((lTime>>>(i*8))&0xFF);
	}

	//! \brief СВ получения следующего произвольного бита. 
	//! \return СВ случайного бита (младший бит байта)
	public byte nextBit() {
		byte[] byTemp=new byte[8];
		int i;
		//старшие шаги алгоритма распределения ключа
		for(i=0;i<8;i++)
			byTemp[i] = (byte)(m_I[i]^m_S[i]);
		//гаммировать непосредственно на Sblock
		G28147.CoderSS(0, byTemp, byTemp, 0, 1,0,m_key, m_Sblock);
	 	//скопировать
		System.arraycopy(byTemp, 0, m_X, 0, 8);
		//старшие шаги алгоритма распределения ключа
		for(i=0;i<8;i++)
			byTemp[i]=(byte)(byTemp[i]^m_I[i]);				
		//гаммировать непосредственно на Sblock
		G28147.CoderSS(0, byTemp, byTemp, 0, 1,0,m_key, m_Sblock);
		//скопировать		
		System.arraycopy(byTemp, 0, m_S, 0, 8);
		// The low bit of the first encryption (X) is the output, and the second encryption becomes
		// the next S, so each call advances the state.
		return (byte)(m_X[0]&1);
	}

	public byte nextByte() {
		byte byTemp = 0;
		int i;
		byte nBit;
		for(i=0;i<8;i++){
			nBit = nextBit();
			// Bits fill from the top, so the first bit drawn lands in bit 7. nBit is only 0 or 1,
			// so the OR never touches higher bits.
			byTemp=(byte)((byTemp<<1)|nBit);
		}
		return byTemp;
	}

	@Override
	public void nextBytes(byte[] bytes) {
		// Each byte costs eight nextBit calls, that is sixteen block encryptions.
		for(int i=0;i<bytes.length;i++)
			bytes[i] = nextByte();
	}

	//! \brief СВ получения целого произвольного числа.
	//! \param[in] nBits - размерность генерируемого числа в битах
	//! \return БЧ - произвольное целое. 
	public BigInteger nextBigInteger(int nBits){
		// BigInteger takes its bytes through nextBytes above. The result lies in 0 to 2^nBits − 1,
		// and a negative nBits throws.
		return new BigInteger(nBits, this);
	}	
}
