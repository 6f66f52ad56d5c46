// Stand-in for the host platform: operation column of an entry grid (its cells are packed as OperationColItem lists).
package kd.bos.form.control;

public class OperationColumn extends Control {
}
