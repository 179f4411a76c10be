/*
 * Holds two process-wide switches: algorithm parameter validation, on by default and read by
 * DSTU4145ParamSetParameters.getParams, and public key validation, off by default.
 */
package ply.bouncycastle.asn1.dstu;

public class DSTU4145ValidationParameters
{
    private static boolean validateAlgorithmParameters = true;
    private static boolean validatePublicKey = false;
    
    /**
     * Returns the previous value so a caller can restore it after a temporary change.
     */
    public static boolean setValidateAlgorithmParameters(boolean enable)
    {
        boolean currentValue = validateAlgorithmParameters;
        validateAlgorithmParameters = enable;
        return currentValue;
    }
    
    public static boolean getValidateAlgorithmParameters()
    {
        return validateAlgorithmParameters;
    }
    
    public static boolean setValidatePublicKey(boolean enable)
    {
        boolean currentValue = validatePublicKey;
        validatePublicKey = enable;
        return currentValue;
    }
    
    public static boolean getValidatePublicKey()
    {
        return validatePublicKey;
    }
}
