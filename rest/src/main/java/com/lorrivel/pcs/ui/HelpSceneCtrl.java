package com.lorrivel.pcs.ui;

import com.lorrivel.sjwsa.ui.GeneralCtrl;
import com.lorrivel.sjwsa.ui.UiHelper;

import java.time.LocalDate;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class HelpSceneCtrl extends GeneralCtrl {
    
    /**
     * Shared by every instance, so setCipherCompanyId changes it for all scenes, and a value set
     * after localizationRoutine has run shows only on its next run.
     */
    private static CipherCompanyId cipherCompanyId = CipherCompanyId.CIPHER_PRO;
	
    @FXML
    Label version;
    
    @FXML
    Label applicationTitleLbl;
    
    @FXML
    Label copyrightLbl;
    
    @FXML
    Label descriptionLbl;
    
    @Override
    @FXML
    protected final void initialize() {
    	
    	super.initialize();
    	
        version.setText(Optional.ofNullable(UiHelper.getApplicationVersion()).orElse(""));
    }
    
    @Override
    public void localizationRoutine() {
    	
    	int currentYear = LocalDate.now().getYear();
        // Only CIPHER_IT picks the IT key; every other value, null included, uses the Pro key, and
        // the current year fills the pattern's placeholder.
        if (cipherCompanyId != null && cipherCompanyId.equals(CipherCompanyId.CIPHER_IT)) {
            copyrightLbl.setText(String.format(getLocalizatedString("copyrightLblCipherIT"), currentYear));
        } else {
            copyrightLbl.setText(String.format(getLocalizatedString("copyrightLblCipherPro"), currentYear));
        }
        
        applicationTitleLbl.setText(getLocalizatedString("applicationTitleLbl"));
        descriptionLbl.setText(getLocalizatedString("descriptionLbl"));
    }
    
    @FXML
    private void onCipherLink() {
        // Asks the platform host services to open the fixed vendor page outside the application.
        App.getHostService().showDocument("https://vendor.example");
    }

    public static void setCipherCompanyId(CipherCompanyId cipherCompanyId) {
        HelpSceneCtrl.cipherCompanyId = cipherCompanyId;
    }
}
