// Stand-in for hies's export header format: the app only passes it through as a parameter type.
package kd.hr.hies.business.export;

public class ExportHeaderWriterFormat {
}
