// Stand-in for the host platform's form show types: how a form is opened.
package kd.bos.form;

public enum ShowType {
    Modal
}
