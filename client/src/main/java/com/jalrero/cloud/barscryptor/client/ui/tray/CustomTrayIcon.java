/*
 * Puts the application icon into the system tray, with the static initializer choosing a
 * Windows-specific image before any icon is built. The constructor loads the image through
 * createImage, hands it and a tooltip to TrayIcon, then registers itself with the system tray.
 */
package com.jalrero.cloud.barscryptor.client.ui.tray;

import com.jalrero.cloud.barscryptor.client.config.OperatingSystem;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CustomTrayIcon extends TrayIcon {
  private static String IMAGE_PATH = "img/tray_icon.png";

  static {
    if (OperatingSystem.is(OperatingSystem.WINDOWS)) {
      IMAGE_PATH = "img/tray_icon_win.png";
    }
  }

  private SystemTray tray;


  public CustomTrayIcon() throws IOException, AWTException {
    super(createImage(), "BarsCryptor.Cloud Client");
    tray = SystemTray.getSystemTray();
    setup();
  }

  /**
   * Throws AWTException when the desktop offers no system tray.
   */
  private void setup() throws AWTException {
    tray.add(this);
  }
  /**
   * Reads the image through the context class loader; a missing resource fails with
   * NullPointerException rather than giving an empty icon.
   */
  protected static Image createImage() throws IOException {
    ClassLoader classloader = Thread.currentThread().getContextClassLoader();
    InputStream is = classloader.getResourceAsStream(IMAGE_PATH);
    return ImageIO.read(Objects.requireNonNull(is));
  }
}
