package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.core.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Базовий клас запиту сертифікатів до CMP модуля Корінь-ЦСК (або дочірнього за ним).
 */
public abstract class CertRequest {

	/**
	 * Тип запиту сертифікатів.
	 */
	public enum RequestType {
		/**
		 * Запит сертифікатів заданого суб'єкта
		 */
		BY_KEYID (13),
		/**
		 * Запит заданого сертифіката
		 */
		BY_ISSUERSERIAL (12);
		
		/**
		 * Код типу запиту. Визначений специфікацією CMP.
		 * @return Код типу запиту.
		 */
		public int getTypeId(){
			return typeId;
		}
		
		private final int typeId;
		private RequestType(int type){
			this.typeId = type;
		}
		
		/**
		 * Повертає тип запиту за кодом типу.
		 * @param requestIdCode Код типу запиту
		 * @return Тип запиту. 
		 * @throws IllegalArgumentException Якщо {@code requestIdCode} не відповідає жодному типу запита.
		 */
		public static RequestType getInstance(int requestIdCode){
			// Only codes 13 and 12 are recognised. The code is the first 32-bit field of an
			// encoded request body, and any other value is rejected.
			if(requestIdCode == BY_KEYID.getTypeId())
				return BY_KEYID;
			if(requestIdCode == BY_ISSUERSERIAL.getTypeId())
				return BY_ISSUERSERIAL;
			
			throw new IllegalArgumentException(String.format("Неприпустимий тип запиту: %d", requestIdCode));
		}
	}

	/**
	 * All three flags start as false. They are encoded as 1 or 0 after the identifier block.
	 */
	private boolean requestCertChain = false;
	private boolean includeExtraCACerts = false;
	private boolean signResponse = false;
	
	/**
	 * Максимальна кількість елементів у запиті.
	 */
	public static final int MAX_CERTS_IN_REQUEST = 3;
	
	/**
	 * Встановлює ознаку того, що бажано отримати весь ланцюжок сертифікатів. 
	 * Врозумінні серверу Корінь-ЦСК, треба включити до відповіді CtrlCertList сертифікати, для підписів в ContentInfo. 
	 * За замовчуванням - ознака вимкнена.
	 * @param requestCertChain Ознака того, що бажано отримати весь ланцюжок сертифікатів.
	 */
	public void setRequestCertChain(boolean requestCertChain){
		this.requestCertChain = requestCertChain;
	}
	
	/**
	 * Повертає ознаку того, що бажано отримати весь ланцюжок сертифікатів.
	 * @return Ознака того, що бажано отримати весь ланцюжок сертифікатів.
	 */
	public boolean getRequestCertChain(){
		return requestCertChain;
	}
	
	/**
	 * Встановлює ознаку того, що бажано отримати всі знайдені сертифікати причіп центра сертифікації.
	 * Зокрема треба включити до відповіді CtrlCaCertList сертифікати КЦСК, якщо такі знайдені.
	 * За замовчуваннням - ознака вимкнена.
	 * @param includeCACerts Ознака того, що бажано отримати всі знайдені сертифікати причіп центра сертифікації.
	 */
	public void setIncludeCACerts(boolean includeCACerts){
		this.includeExtraCACerts = includeCACerts;
	}
	
	/**
	 * Повертає ознаку того, що бажано отримати всі знайдені сертифікати причіп центра сертифікації.
	 * @return Ознака того, що бажано отримати всі знайдені сертифікати причіп центра сертифікації.
	 */
	public boolean getIncludeCACerts(){
		return includeExtraCACerts;
	}
	
	/**
	 * Встановлює ознаку того, що бажано отримати підписану відповідь.
	 * @param signResponse Ознака того, що бажано отримати підписану відповідь
	 */
	public void setSignResponse(boolean signResponse){
		this.signResponse = signResponse;
	}
	
	/**
	 * Повертає ознаку того, що бажано отримати підписану відповідь.
	 * @return Ознака того, що бажано отримати підписану відповідь.
	 */
	public boolean getSignResponse(){
		return signResponse;
	}
	
	/**
	 * Повертає кількість ідентифікаторів у запиті.
	 * @return Кількість ідентифікаторів у запиті.
	 */
	public abstract int getIdCount();
	/**
	 * Повертає закодовані ідентифікаатори об'єків запита.
	 * @return Закодовані ідентифікаатори об'єків запита.
	 */
	protected abstract byte[] getEncodedIds();
	/**
	 * Повертає тип запита сертифікатів.
	 * @return Тип запита сертифікатів.
	 */
	public abstract RequestType getRequestType();
	
	/**
	 * Повертає запит у форматі CMP у вигляді байтового представлення. 
	 * @return Запит у форматі CMP у вигляді байтового представлення. 
	 */
	public byte[] getEncoded(){
		// The body is laid out as: the type code, a zero 32-bit field, the subclass identifier
		// block, then the chain, CA-certificates and signed-response flags in that order.
		// CertRequestFactory.getInstance(InputStream) reads the fields back in exactly this order,
		// so both must change together. For example, a key-identifier request is 8 + 100 + 12 =
		// 120 bytes, and an issuer-hash request is 8 + 204 + 12 = 224 bytes.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try{
			int typeId = getRequestType().getTypeId();
			
			StreamUtils.writeInt32(bos, typeId);
			StreamUtils.writeInt32(bos,  0); //padding
			
			byte[] encodedIds = getEncodedIds();
			bos.write(encodedIds);
			
			StreamUtils.writeInt32(bos, requestCertChain ? 1 : 0);
			StreamUtils.writeInt32(bos, includeExtraCACerts ? 1: 0);
			StreamUtils.writeInt32(bos, signResponse ? 1 : 0);
		}catch(IOException e){
			// IOException is rethrown unchecked, so callers of getEncoded handle no checked
			// exception.
			throw new CCX509RuntimeException("Помилка кодування запиту до CMP: " + e.getLocalizedMessage(), e);
		}
		byte[] bytes = bos.toByteArray();
		return bytes;
	}
}
