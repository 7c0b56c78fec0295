/*
 * Returns a DataSet's column names in metadata order; the LinkedHashSet drops repeated names.
 */
package kd.occ.ocpos.business.commonhelper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DataSetHelper {
	
	public static Set<String> getDataSetField(DataSet dataSet){
		Field[] fields = dataSet.getRowMeta().getFields();
		Set<String> fieldSet = new LinkedHashSet<>(fields.length);
		for (Field field : fields) {
			String fieldName = field.getName();
			fieldSet.add(fieldName);
		}
		return fieldSet;
	}
}
