// Stand-in for the host platform: a clickable button control.
package kd.bos.form.control;

public class Button extends Control {
}
