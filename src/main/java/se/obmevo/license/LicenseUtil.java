package se.obmevo.license;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Layout helper of the licence windows.
 */
public class LicenseUtil {
  /**
   * Adds the component to the container, which must use a GridBagLayout, at the given cell.
   */
  public static void addComp(Component comp, Container pnl, int iX, int iY, int iWidth, int iHeight, int iFill, int iPadX, int iPadY,
                             Insets insets, int iAnchor, double dWeightX, double dWeightY) {
    pnl.add(comp, new GridBagConstraints(iX, iY, iWidth, iHeight, dWeightX, dWeightY, iAnchor, iFill, insets, iPadX, iPadY));
  }
}
