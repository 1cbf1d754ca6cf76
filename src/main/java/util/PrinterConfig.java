package util;

/**
 * The type of PaymentResponse's printer settings field, which is declared and never used.
 */
public class PrinterConfig {
}
