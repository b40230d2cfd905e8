/*
 * Reads an in-memory tree of JsonObject, JsonArray, JsonPrimitive and JsonNull values through the
 * JsonReaderBase token calls. One stack holds the elements still to be read. When an object or
 * array is begun, an iterator over its members is pushed above it, and peek either reports the
 * element on top or pulls the next child out of that iterator. Each next or end call checks the
 * token with expect, pops what it consumed and bumps the enclosing level's index, and getPath
 * rebuilds a path from the container and iterator pairs. The stack starts empty, so a root element
 * must be pushed before anything can be read.
 */
package unnamed;

import java.io.Reader;
import java.util.Iterator;
import java.util.Map;

/**
 * This reader walks the elements of a JsonElement as if it was coming from a
 * character stream.
 */
public final class JsonTreeReader extends JsonReaderBase
{
    private static final Reader UNREADABLE_READER = new Reader()
    {
        @Override public int read(char[] buffer, int offset, int count)
        {
            throw new AssertionError();
        }
        @Override public void close()
        {
            throw new AssertionError();
        }
    };
    /**
     * close replaces the stack with this lone marker, so any later peek, and every read that
     * starts with peek, throws IllegalStateException.
     */
    public static final Object SENTINEL_CLOSED = new Object();

    /*
     * The nesting stack. It grows to accommodate the input JsonElement; an
     * iterator above an object or array marks that it is being walked.
     */
    public Object[] stack;
    /**
     * A value of 0 means the document is finished, and peek then returns END_DOCUMENT.
     */
    public int stackSize;

    /*
     * The path members. They correspond directly to stack: pathNames holds the
     * current name inside an object, pathIndices the current index inside an
     * array.
     */
    public String[] pathNames;
    public int[] pathIndices;

    /**
     * The base class gets a null reader because tokens come from the stack; the three arrays start
     * at 32 slots and only grow together in push.
     */
    protected JsonTreeReader()
    {
        super(null);
        stack = new Object[32];
        pathNames = new String[32];
        pathIndices = new int[32];
    }

    private String describeLocation()
    {
        final StringBuilder b = new StringBuilder(" at path ");
        b.append(getPath());
        return b.toString();
    }

    /**
     * When the stack is full, all three arrays are doubled together so that a stack slot keeps the
     * same position as its path name and index; for example, the 33rd push grows them from 32 to
     * 64 slots.
     */
    public final void push(final Object newTop)
    {
        if(stackSize == stack.length)
        {
            int newLength = stackSize * 2;
            Object[] newStack = new Object[newLength];
            int[] newPathIndices = new int[newLength];
            String[] newPathNames = new String[newLength];

            System.arraycopy(stack, 0, newStack, 0, stackSize);
            System.arraycopy(pathIndices, 0, newPathIndices, 0, stackSize);
            System.arraycopy(pathNames, 0, newPathNames, 0, stackSize);

            stack = newStack;
            pathIndices = newPathIndices;
            pathNames = newPathNames;
        }
        stack[stackSize++] = newTop;
    }

    @Override
    public void endArray()
    {
        expect(JsonToken2.END_ARRAY);
        // The first pop removes the exhausted iterator and the second removes the array under it;
        // the parent level, if there is one, then counts the whole array as one consumed value.
        pop();
        pop();
        if(stackSize > 0)
            pathIndices[stackSize - 1]++;
    }

    @Override
    public void endObject()
    {
        expect(JsonToken2.END_OBJECT);
        // Unwinds in the same order as endArray: the iterator first, then the object.
        pop();
        pop();
        if(stackSize > 0)
            pathIndices[stackSize - 1]++;
    }

    @Override
    public boolean hasNext()
    {
        // peek may move the next array element onto the stack here, but a later read still returns
        // that same element.
        final JsonToken2 token = peek();
        return token != JsonToken2.END_OBJECT && token != JsonToken2.END_ARRAY;
    }

    @Override
    public void beginArray()
    {
        // expect runs peek first, which pulls the array out of a parent array's iterator, so
        // peekStack then sees the array itself; the index at the new iterator slot starts at 0.
        expect(JsonToken2.BEGIN_ARRAY);
        push(((JsonArray) peekStack()).iterator());
        pathIndices[stackSize - 1] = 0;
    }

    @Override
    public String getPath()
    {
        final StringBuilder result = new StringBuilder().append('$');
        // A begun container sits directly below its iterator, so the loop steps over each pair
        // with ++i and reads the name or index stored at the iterator slot. For example, an object
        // whose member "a" is an array being read at index 2 gives the stack [object, iterator,
        // array, iterator, element] and the path $.a[2].
        for(int i = 0; i<stackSize; i++)
        {
            if(stack[i] instanceof JsonArray)
            {
                if(stack[++i] instanceof Iterator)
                {
                    result.append('[').append(pathIndices[i]).append(']');
                }
            }
            else if(stack[i] instanceof JsonObject)
            {
                if(stack[++i] instanceof Iterator)
                {
                    result.append('.');
                    if(pathNames[i] != null)
                        result.append(pathNames[i]);
                }
            }
        }
        return result.toString();
    }

    @Override
    public void close()
    {
        // Setting stackSize to 1 keeps peek from reporting END_DOCUMENT, so peek reaches the
        // sentinel check instead.
        stack = new Object[] { SENTINEL_CLOSED };
        stackSize = 1;
    }

    @Override
    public boolean nextBoolean()
    {
        expect(JsonToken2.BOOLEAN);
        final boolean result = ((JsonPrimitive) pop()).getAsBoolean();
        if(stackSize > 0)
            pathIndices[stackSize - 1]++;
        return result;
    }

    @Override
    public double nextDouble()
    {
        final JsonToken2 token = peek();
        if(token != JsonToken2.NUMBER && token != JsonToken2.STRING)
            throw new IllegalStateException("Expected " + JsonToken2.NUMBER + " but was " + token + describeLocation());
        final JsonPrimitive primitive = (JsonPrimitive) peekStack();
        // String values are parsed, so "1.5" reads as 1.5; the primitive is popped only after the
        // checks, so a failed parse or a rejected value leaves it on the stack.
        final double result = (primitive.value instanceof Number) ? primitive.getAsNumber().doubleValue()
                : Double.parseDouble(primitive.getAsString());
        // Outside lenient mode, a string such as "NaN" or "Infinity" parses but is then refused.
        if(!lenient && (Double.isNaN(result) || Double.isInfinite(result)))
            throw new NumberFormatException("JSON forbids NaN and infinities: " + result);
        pop();
        if(stackSize > 0)
            pathIndices[stackSize - 1]++;
        return result;
    }

    @Override
    public int nextInt()
    {
        final JsonToken2 token = peek();
        if(token != JsonToken2.NUMBER && token != JsonToken2.STRING)
            throw new IllegalStateException("Expected " + JsonToken2.NUMBER + " but was " + token + describeLocation());
        final JsonPrimitive primitive = (JsonPrimitive) peekStack();
        // A Number is narrowed with intValue, so 3.7 yields 3, while the string "3.7" makes
        // parseInt throw NumberFormatException.
        final int result = (primitive.value instanceof Number) ? primitive.getAsNumber().intValue() : Integer
                .parseInt(primitive.getAsString());
        pop();
        if(stackSize > 0)
            pathIndices[stackSize - 1]++;
        return result;
    }

    @Override
    public long nextLong()
    {
        final JsonToken2 token = peek();
        if(token != JsonToken2.NUMBER && token != JsonToken2.STRING)
            throw new IllegalStateException("Expected " + JsonToken2.NUMBER + " but was " + token + describeLocation());
        final JsonPrimitive primitive = (JsonPrimitive) peekStack();
        // Follows the same rule as nextInt with long narrowing: numbers are truncated, and strings
        // must hold a whole number.
        final long result = (primitive.value instanceof Number) ? primitive.getAsNumber().longValue() : Long
                .parseLong(primitive.getAsString());
        pop();
        if(stackSize > 0)
            pathIndices[stackSize - 1]++;
        return result;
    }

    @Override
    public String nextName()
    {
        expect(JsonToken2.NAME);
        final Iterator<?> i = (Iterator<?>) peekStack();
        final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) i.next();
        final String result = (String) entry.getKey();
        // The key is stored at the iterator's slot, where getPath reads it, before the member's
        // value is pushed above it for the next read.
        pathNames[stackSize - 1] = result;
        push(entry.getValue());
        return result;
    }


    @Override
    public void nextNull()
    {
        expect(JsonToken2.NULL);
        pop();
        if(stackSize > 0)
            pathIndices[stackSize - 1]++;
    }

    @Override
    public void beginObject()
    {
        expect(JsonToken2.BEGIN_OBJECT);
        final JsonObject object = (JsonObject) peekStack();
        push(object.members.entrySet().iterator());
    }

    @Override
    public String nextString()
    {
        final JsonToken2 token = peek();
        // Numbers are accepted as well and returned in their string form.
        if(token != JsonToken2.STRING && token != JsonToken2.NUMBER)
            throw new IllegalStateException("Expected " + JsonToken2.STRING + " but was " + token + describeLocation());
        final String result = ((JsonPrimitive) pop()).getAsString();
        if(stackSize > 0)
            pathIndices[stackSize - 1]++;
        return result;
    }

    @Override
    public JsonToken2 peek()
    {
        if(stackSize == 0)
            return JsonToken2.END_DOCUMENT;
        final Object item = peekStack();
        if(item instanceof Iterator)
        {
            // The container sits directly under its iterator, which is how an object is told apart
            // from an array.
            final boolean isObject = stack[stackSize - 2] instanceof JsonObject;
            final Iterator<?> iter = (Iterator<?>) item;
            if(iter.hasNext())
            {
                if(isObject)
                    return JsonToken2.NAME;
                else
                {
                    // An array's next child is moved onto the stack at once and classified by
                    // recursion, so repeated peeks agree; an object's next member waits for
                    // nextName, because a name token comes first.
                    push(iter.next());
                    return peek();
                }
            }
            else
                return isObject ? JsonToken2.END_OBJECT : JsonToken2.END_ARRAY;
        }
        else if(item instanceof JsonObject)
            return JsonToken2.BEGIN_OBJECT;
        else if(item instanceof JsonArray)
            return JsonToken2.BEGIN_ARRAY;
        else if(item instanceof JsonPrimitive)
        {
            final JsonPrimitive primitive = (JsonPrimitive) item;

            if(primitive.value instanceof String)
                return JsonToken2.STRING;
            else if(primitive.value instanceof Boolean)
                return JsonToken2.BOOLEAN;
            else if(primitive.value instanceof Number)
                return JsonToken2.NUMBER;
            else
                throw new AssertionError();
        }
        else if(item instanceof JsonNull)
            return JsonToken2.NULL;
        else if(item == SENTINEL_CLOSED)
            throw new IllegalStateException("JsonReader is closed");
        else
            throw new AssertionError();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }

    /**
     * Skips the next value, or the next name together with its value.
     */
    @Override
    public void skipValue()
    {
        if(peek() == JsonToken2.NAME)
        {
            nextName();
            pathNames[stackSize - 2] = "null";
        }
        else
        {
            // An element not yet begun is a single stack entry, so one pop drops it together with
            // everything it contains.
            pop();
            if(stackSize > 0)
                pathNames[stackSize - 1] = "null";
        }
        if(stackSize > 0)
            pathIndices[stackSize - 1]++;
    }

    public final void expect(final JsonToken2 expected)
    {
        if(peek() != expected)
            throw new IllegalStateException("Expected " + expected + " but was " + peek() + describeLocation());
    }

    /**
     * Returns the top of the stack without removing it.
     */
    public final Object peekStack()
    {
        return stack[stackSize - 1];
    }

    /**
     * Returns the top of the stack after removing it.
     */
    public final Object pop()
    {
        final Object result = stack[--stackSize];
        // The freed slot is cleared so the stack keeps no reference to an element that has been
        // consumed.
        stack[stackSize] = null;
        return result;
    }
}
