/*
 * Saves a user, a cloud and an app that points at that cloud in one call, signs in as the saved
 * user, then opens imic_initialscheme with the app's key as its bizapp custom parameter and prints
 * the view. The sign-in comes after the save because the user row is given no id here, so its id
 * is read only once it is saved.
 */
package kd.imsc.imic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

/** The start: plays the host on the stand-in, opens a new initial scheme for an app and prints the view. */
public class Example {

    public static void main(String[] args) {
        DynamicObject user = newRow("bos_user", null, "admin", "Administrator");
        DynamicObject cloud = newRow("bos_devportal_bizcloud", "CLOUD1", "cloud1", "Cloud 1");
        DynamicObject app = newRow("bos_devportal_bizapp", "APP1", "app1", "App 1");
        app.set("bizcloud", cloud);
        SaveServiceHelper.save(new DynamicObject[] {user, cloud, app});
        Host.signIn(user.getLong("id"));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("imic_initialscheme");
        parameter.setCustomParam("bizapp", app.getPkValue());
        Host.print(Host.open(parameter));
    }

    private static DynamicObject newRow(String entity, String id, String number, String name) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        // A null id leaves the id field unset, as for the user row, while the cloud and app get
        // fixed keys so the app can refer to the cloud.
        if (id != null) {
            row.set("id", id);
        }
        row.set("number", number);
        row.set("name", name);
        return row;
    }
}
