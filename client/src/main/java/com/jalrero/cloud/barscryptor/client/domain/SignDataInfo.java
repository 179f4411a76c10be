/*
 * Holds one signing request in a key-value store under the "signInfo" keyspace, keyed by dataId:
 * the bytes to sign, the resulting signature, the status, form data and the signing options.
 * Instances order by dataId alone.
 */
package com.jalrero.cloud.barscryptor.client.domain;

import com.jalrero.cloud.barscryptor.client.dto.enums.OperationStatus;
import com.jalrero.cloud.barscryptor.client.dto.enums.SignType;
import com.jalrero.cloud.barscryptor.client.dto.form.FormData;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.keyvalue.annotation.KeySpace;

@KeySpace("signInfo")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SignDataInfo implements Serializable, Comparable<SignDataInfo> {

	/**
	 * A fixed value lets already serialized instances still deserialize after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = -2623443766082265775L;

	@Id
	private String dataId;
	private String groupId;
	private String description;
	private String userId;
	private byte[] dataToSign;
	private byte[] signedData;
	private OperationStatus status;
	private List<FormData> dataList;
	private SignType type;

	private boolean isAttached; // отсоединенность/присоединенность подписи

	private Integer signatureType; // тип подписи

	private boolean signatureTimeStamp; // добавить штамп времени для обычной подписи BARS
	private boolean contentTimeStamp; // подписать штамп времени

	private String fileName;

	@Override
	public int compareTo(SignDataInfo o) {
		// Plain String ordering, so "A10" sorts before "A9". A null dataId on either side throws
		// NullPointerException.
		return this.dataId.compareTo(o.getDataId());
	}
}
