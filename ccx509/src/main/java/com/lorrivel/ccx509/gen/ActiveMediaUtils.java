package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.core.ascm.AscmGenericProvider;
import com.lorrivel.ccx509.core.ascm.AscmProvider;
import com.lorrivel.ccx509.core.ascm.AscmProviderFactory;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.config.CCX509ConfigFactory;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;

import java.util.Properties;

/**
 * Utility class contains static methods that initialize and/or migrate Active Key Media. 
 */
public class ActiveMediaUtils 
{
   /**
    * Only static methods are offered, so instances are never created.
    */
   private ActiveMediaUtils() 
   {
   }

   /**
    * Initializes container provided by the <code>io</code> parameter such that it can subsequently be used
    * with the Cipher X509 library.<br>
    * Use this method to initialize container in Cipher format such that it can, subsequently, be used
    * by Cipher X509 with Active Crypto Token, Software Token and File Container.<br>
    * <br> 
    * No Active Crypto Token is involved in this operation, only generic key container.  
    * @param io object that presents generic key container's IO
    * @throws CCX509InvalidPasswordException if supplied password does not comply with password policy
    * @throws CCX509KeyContainerException if key container has already been initalized, unknown password encode/decode method provided or IO excpetions occured
    */
   static public void initializeActiveMedia(CCX509ActiveMediaIO io) throws CCX509InvalidPasswordException, CCX509KeyContainerException 
   {
       // Without a Properties argument the library's default crypto configuration applies. The
       // other overload builds it from the caller's properties instead.
       CryptoConfig cryptoConfig = CryptoConfig.getDefaultConfig();
       // The provider exists only to lay out the container. Nothing is returned to the caller, so
       // it is closed right away. If this call throws, there is nothing to close.
       KeyMediaProvider provider = AscmGenericProvider.initializeMedia(cryptoConfig, io);
       // initializeMedia may return null; close is only called on a provider that was actually
       // returned.
       if(null != provider)
    	   provider.close();
   }
	   
   /**
    * Initializes container provided by the <code>io</code> parameter such that it can subsequently be used
    * with the Cipher X509 library.<br>
    * Use this method to initialize container in Cipher format such that it can, subsequently, be used
    * by Cipher X509 with Active Crypto Token, Software Token and File Container.<br>
    * <br> 
    * No Active Crypto Token is involved in this operation, only generic key container.  
    * @param cfg Properties object containing configuration parameters for Cipher X509 library
    * @param io object that presents generic key container's IO
    * @throws CCX509ConfigException if configuration parameters are invalid
    * @throws CCX509KeyContainerException if key container has already been initalized, unknown password encode/decode method provided or IO exceptions occurred
    */
   static public void initializeActiveMedia(Properties cfg, 
		                                    CCX509ActiveMediaIO io) throws CCX509KeyContainerException, CCX509ConfigException 
   {
       // Invalid properties throw CCX509ConfigException here, before the container is touched.
       CCX509Config config = CCX509ConfigFactory.getInstance(cfg);
       CryptoConfig cryptoConfig = config.getCryptoConfig();
       KeyMediaProvider provider = AscmGenericProvider.initializeMedia(cryptoConfig, io);
       if(null != provider)
    	   provider.close();
   }

   /**
    * Migrates key container accessed through the <code>io</code> parameter from its original format to Cipher format.<br>
    * An exception is thrown if the container has already been migrated or if the container hasn't been initialized.
    * No Active Crypto Token is involved in this operation.
    * @param io object that presents the media's IO
    * @throws CCX509KeyContainerException in case if container wasn't opened through administrator login or wasn't initialized in the original format,
    * or in case if IO operation failed.
    * @throws CCX509InvalidPasswordException if password supplied for administrator login does not comply to password policy
    * @throws UnsupportedOperationException if current instance of Cipher X509 library is compiled without migration support
    */
   static public void migrateMediaToCipherFormat(CCX509ActiveMediaIO io) throws CCX509KeyContainerException, CCX509InvalidPasswordException, UnsupportedOperationException 
   {
       CryptoConfig cryptoConfig = CryptoConfig.getDefaultConfig();
       // The provider is obtained outside the try. If getInstance throws, no provider exists and
       // close is not reached.
       AscmProvider ascmProvider = AscmProviderFactory.getInstance(cryptoConfig, io);  
       try 
       {
          ascmProvider.migrateToCipherFormat();
       }
       finally
       {
    	   // Runs even when migration throws, for example on an already migrated container or
    	   // without migration support, so the provider is never left open.
    	   ascmProvider.close();
       }
   }

   /**
    * Migrates key container accessed through the <code>io</code> parameter from its original format to Cipher format.<br>
    * An exception is thrown if the container has already been migrated or if the container hasn't been initialized.
    * No Active Crypto Token is involved in this operation.
    * @param cfg Properties object containing configuration parameters for Cipher X509 library
    * @param io object that presents the media's IO
    * @throws CCX509ConfigException if configuration parameters are invalid
    * @throws CCX509KeyContainerException in case if container wasn't opened through administrator login or wasn't initialized in the original format,
    * or in case if IO operation failed.
    * @throws UnsupportedOperationException if current instance of Cipher X509 library is compiled without migration support
    */
   static public void migrateMediaToCipherFormat(Properties cfg,
		                                         CCX509ActiveMediaIO io) throws CCX509KeyContainerException, UnsupportedOperationException, CCX509ConfigException 
   {
       CCX509Config config = CCX509ConfigFactory.getInstance(cfg);
       CryptoConfig cryptoConfig = config.getCryptoConfig();
       // Same sequence as the default-config overload. Only the source of the crypto configuration
       // differs.
       AscmProvider ascmProvider = AscmProviderFactory.getInstance(cryptoConfig, io);  
       try 
       {
          ascmProvider.migrateToCipherFormat();
       }
       finally
       {
    	   // Closes the provider whether or not migrateToCipherFormat succeeded.
    	   ascmProvider.close();
       }
   }
}
