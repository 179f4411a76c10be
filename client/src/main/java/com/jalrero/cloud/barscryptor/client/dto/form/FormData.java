package com.jalrero.cloud.barscryptor.client.dto.form;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrero.cloud.barscryptor.client.dto.form.batch.ExchangeFormData;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.binary.Base64;

/**
 * A POJO class holding an array of bytes {@code dataToSign} to be signed and
 * an array of bytes {@code signedData} with the signature.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FormData implements Serializable
{
    /**
     * This value must stay the same for as long as serialized forms need to be read back. Changing
     * it makes deserialization fail.
     */
    private static final long serialVersionUID = 6641953798932247845L;

    /**
     * Identifier of the data.
     */
    @JsonProperty(required = true)
    private String dataId;
    /**
     * Array of bytes to be signed
     */
    @JsonProperty(required = true)
    private byte[] dataToSign;
    /**
     * Array of bytes with signature
     */
    @JsonProperty(required = false)
    private byte[] signedData;

    /**
     * Creates the form from an <code>ExchangeFormData</code>, decoding its 'Base64' data to sign.
     *
     * @param formData describes the form
     */
    public FormData(ExchangeFormData formData)
    {
        this.dataId = formData.getDataId();
        // Only the data to sign is decoded. signedData stays null, because the exchange form's
        // signed data is not carried over.
        this.dataToSign = Base64.decodeBase64(formData.getDataToSign().getBytes());
    }
}
