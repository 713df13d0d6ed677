/*
 * Platform stand-in: the operation service. It runs the operation plug-in that the resource
 * operations.properties registers as "entity.opKey = class" on the objects with the given keys,
 * then saves them; an operation that nothing registers fails.
 */
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        String pluginClass;
        try (InputStream in = OperationServiceHelper.class.getClassLoader()
                .getResourceAsStream("operations.properties")) {
            Properties registry = new Properties();
            if (in != null) {
                registry.load(in);
            }
            pluginClass = registry.getProperty(entityNumber + "." + operationKey);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (pluginClass == null) {
            return new OperationResult(false, "实体 " + entityNumber + " 没有操作 " + operationKey);
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            if (obj != null) {
                objects.add(obj);
            }
        }
        DynamicObject[] dataEntities = objects.toArray(new DynamicObject[0]);
        try {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(pluginClass)
                    .getDeclaredConstructor().newInstance();
            // Only beginOperationTransaction is raised here. The platform's operation service also
            // raises the plug-in's other events, such as onAddValidators and
            // endOperationTransaction.
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SaveServiceHelper.save(dataEntities);
        return new OperationResult(true, null);
    }
}
