// Stand-in for the host's page show types.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NonModal, InCurrentForm, InContainer, Floating
}
