// Stand-in for the host platform: a clickable vector control.
package kd.bos.form.control;

public class Vector extends Control {
}
