package com.jalrero.cloud.barscryptor.client.dto.form.batch;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrero.cloud.barscryptor.client.dto.form.FormData;
import com.jalrero.cloud.barscryptor.client.exception.ValidationException;
import com.jalrero.cloud.barscryptor.client.exception.errors.ResponseErrorCode;
import com.jalrero.cloud.barscryptor.client.utils.ByteUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.zip.DataFormatException;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.binary.Base64;

/**
 * A POJO class holding strings with 'Base64' encoded data to sign and signed data.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ExchangeFormData implements Serializable
{
    private static final long serialVersionUID = 6641953798932247845L;

    /**
     * Identifier of the data.
     */
    @JsonProperty(required = true)
    private String dataId;
    /**
     * String data with the 'Base64' encoding.
     */
    @JsonProperty
    private String signedData;
    /**
     * String with the 'Base64' encoded array of bytes with data to be signed.
     */
    @JsonProperty(required = true)
    private String dataToSign;

    /**
     * Creates the form from a <code>FormData</code>, decompressing the signed data
     * and encoding both arrays to 'Base64'.
     *
     * @param formData describes the form
     */
    public ExchangeFormData(FormData formData)
    {
        this.dataId = formData.getDataId();
        try
        {
            // Signed data arrives compressed and is stored decompressed. This constructor is the
            // only place that inflates it.
            byte[] decompressedData = ByteUtils.decompress(formData.getSignedData());
            // When decompression yields null, signedData is left null instead of being encoded.
            if (null != decompressedData)
            {
                this.signedData = Base64.encodeBase64String(decompressedData);
            }
            // Unlike the signed data, the data to sign is encoded as is, without decompression.
            this.dataToSign = Base64.encodeBase64String(formData.getDataToSign());
        } catch (IOException | DataFormatException e)
        {
            // Both failure types surface as the single validation code DSD_011.
            throw new ValidationException(ResponseErrorCode.DSD_011);
        }
    }
}
