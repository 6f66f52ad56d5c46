// Stand-in for the host platform: edit control of a large text field.
package kd.bos.form.field;

public class LargeTextEdit extends FieldEdit {
}
