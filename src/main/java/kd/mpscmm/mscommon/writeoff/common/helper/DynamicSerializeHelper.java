/*
 * Serializes arrays of DynamicObjects to strings and back. Entity state and collection properties
 * are kept, and complex properties and type information are left out. Because the type is not
 * written, deserializeTwo must be given the bill entity number to rebuild the objects against that
 * entity's metadata. Output arrays keep the input order and length.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;

@Deprecated
public class DynamicSerializeHelper {

    public static String[] serializeTwo(DynamicObject[] dataEntities) {
        // Null or empty input gives null, not an empty array.
        if (dataEntities == null || dataEntities.length == 0){
            return null;
        }
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // Entity state and entry collections are kept, while complex (reference) properties and
        // the type name are not written.
        option.setIncludeDataEntityState(true);
        option.setIncludeComplexProperty(false);
        option.setIncludeCollectionProperty(true);
        option.setIncludeType(false);

        // 将原单据序列化
        String[] srcDataStrings = new String[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            srcDataStrings[i] = DataEntitySerializer.serializerToString(dataEntities[i], option);
        }
        return srcDataStrings;
    }

    public static DynamicObject[] deserializeTwo(String billNumber, String[] serializeBill) {
        // The entity type is looked up by bill number, because the serialized strings carry no
        // type of their own.
        BillEntityType tgtMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(billNumber);
        DynamicObject[] srcDataEntities = new DynamicObject[serializeBill.length];
        for (int i = 0; i < serializeBill.length; i++) {
            srcDataEntities[i] = (DynamicObject) DataEntitySerializer.deSerializerFromString(serializeBill[i],
                    tgtMainType);
        }
        return srcDataEntities;
    }

}
