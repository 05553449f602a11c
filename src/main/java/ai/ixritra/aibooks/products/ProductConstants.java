/*
 * String constants compared against product data. The preview types name how a product is
 * previewed. The print types are matched against a product's print type, which
 * ProductSelectionActivity does case-insensitively for the non-printable type.
 */
package ai.ixritra.aibooks.products;

public class ProductConstants {
  public static final String PREVIEW_TYPE_DEFAULT = "default";
  public static final String PREVIEW_TYPE_PHOTO_BLOCK = "photoblock";
  /**
   * This has the same value as PRINT_TYPE_IXRITRA.
   */
  public static final String PREVIEW_TYPE_PHOTO_BOOK = "ixritra";
  public static final String PREVIEW_TYPE_MUG = "mug";

  public static final String PRINT_TYPE_SPSS = "SPSS";
  public static final String PRINT_TYPE_SPMS = "SPMS";
  public static final String PRINT_TYPE_MULTI_SPSS = "multiSPSS";
  public static final String PRINT_TYPE_MPSS = "MPSS";
  public static final String PRINT_TYPE_CALENDAR = "calendar";
  public static final String PRINT_TYPE_IXRITRA = "ixritra";
  public static final String PRINT_TYPE_QUICK_PRINTS = "quikprints";
  public static final String PRINT_TYPE_REGULAR_PRINTS = "regularprint";
  public static final String PRINT_TYPE_NON_PRINTABLE = "nonPrintable";
}
