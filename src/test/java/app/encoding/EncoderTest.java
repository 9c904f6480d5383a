/*
 * Builds an Encoder from value writers registered per class, one of them through configure(), and
 * checks that it writes protobuf wire bytes. A registered object is nested as a length-delimited
 * field, and an unregistered class fails with an EncodingException that names it. FieldDescriptors
 * carry each field's @Protobuf tag.
 */
package app.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.descriptor.EncodingException;
import app.descriptor.FieldDescriptor;
import org.junit.Test;

public class EncoderTest {

    static class Address {
        @Protobuf(tag = 1) String city = "Oslo";
    }

    static class Pet {
    }

    static class Person {
        @Protobuf(tag = 1) String name = "Al";
        @Protobuf(tag = 2) int age = 300;
        @Protobuf(tag = 3) Object address = new Address();
    }

    static FieldDescriptor field(Class cls, String name) throws Exception {
        return FieldDescriptor.builder(name).addProperty(cls.getDeclaredField(name).getAnnotation(Protobuf.class)).build();
    }

    @Test
    public void encodesRegisteredTypesAsProtobuf() throws Exception {
        FieldDescriptor name = field(Person.class, "name"), age = field(Person.class, "age");
        FieldDescriptor address = field(Person.class, "address"), city = field(Address.class, "city");
        Encoder encoder = Encoder.builder()
                .register(Person.class, (obj, w) -> w.add(name, ((Person) obj).name).add(age, ((Person) obj).age)
                        .add(address, ((Person) obj).address))
                .configure(config -> config.register(Address.class, (obj, w) -> w.add(city, ((Address) obj).city)))
                .build();

        // Tag 1 string gives key 0x0A, length 2, then the text. Tag 2 int 300 gives key 0x10 and
        // the varint 0xAC 0x02: the low seven bits 0x2C with the continue bit set, then 300>>7 =
        // 2. Tag 3 gives key 0x1A, length 6, then Address's own tag-1 string.
        assertArrayEquals(new byte[]{0x0A, 2, 'A', 'l', 0x10, (byte) 0xAC, 0x02, 0x1A, 6, 0x0A, 4, 'O', 's', 'l', 'o'},
                encoder.encode(new Person()));

        Person stranger = new Person();
        // Pet has no registered writer, so nesting it must fail. The message ends with the
        // canonical name, which uses a dot rather than $.
        stranger.address = new Pet();
        try {
            encoder.encode(stranger);
            fail();
        } catch (EncodingException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("app.encoding.EncoderTest.Pet"));
        }
    }
}
