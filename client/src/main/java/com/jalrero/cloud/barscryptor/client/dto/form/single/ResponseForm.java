/*
 * Serializable data holder pairing a data identifier with a numeric signature type and the signed
 * data; Lombok generates its accessors, equality, toString, builder and both constructors.
 */
package com.jalrero.cloud.barscryptor.client.dto.form.single;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ResponseForm implements Serializable {
    private static final long serialVersionUID = -3069821286376940958L;

    private String dataId;
    private Integer signatureType;
    private String signedData;
}
