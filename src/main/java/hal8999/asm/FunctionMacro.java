package hal8999.asm;

import hal8999.font.FontException;
import hal8999.font.Log;

/**
 * A function-like macro. Every part except the last is a parameter name, and the last part is the
 * body expression.
 */
final class FunctionMacro {
    private String   name;
    private String[] parts;
    private boolean  invalid;
    private StringBuffer buffer;
    private int[]    paramRefs;
    /**
     * Constructor.
     * @param name The name of the macros.
     * @param parts The pattern to match.
     * @param invalid Whether invalid.
     */
    FunctionMacro(final String name, final String[] parts, final boolean invalid) {
        this.name = name;
        this.parts = parts;
        this.invalid = invalid;
        if (invalid) {
            // Invalid macros keep no buffer or reference table, so expand refuses them before
            // touching either.
            return;
        }
        // Scan for references to function arguments in macro function body.
        int[] scratch = new int[16];
        // Allocate a buffer for replacing references with function arguments
        // while expanding the macro function.
        this.buffer = new StringBuffer();
        String body = parts[parts.length - 1];
        int body_index = 0;
        int body_length = body.length();
        int params_found = 0;
        while (body_index < body_length) {
            int start_index = Assembler.skipChars(body, body_index,
                body_length, "()~!*/%+-&^|<>=?: \t,");
            body_index = Assembler.scanOperand(body, start_index, body_length,
                "()~!*/%+-&^|<>=?: \t,;");
            // If the scanning did not advance, then we
            // didn't find an operand.
            if (body_index == start_index) {
                // If no operand is found, the rest of the body is not scanned.
                break;
            }
            String operandstr;
            // If the operand starts and ends with a quotation
            // mark then remove the quotation marks.
            if (body_index - start_index > 1 &&
                ((body.charAt(start_index) == '\'' &&
                body.charAt(body_index - 1) == '\'') ||
                (body.charAt(start_index) == '"' &&
                body.charAt(body_index - 1) == '"'))) {
                // For a quoted operand the recorded position skips the opening quote, so expansion
                // replaces only the name and keeps the quotes.
                start_index++;
                operandstr = body.substring(start_index, body_index - 1);
            } else {
                operandstr = body.substring(start_index, body_index);
            }
            // Try to match the operand in the macro up to a
            // macro parameter name.
            for (int op = 0; op < parts.length - 1; op++) {
                String part = parts[op];
                if (operandstr.equals(part)) {
                    // Expand the reference table, if needed.
                    if (params_found == scratch.length) {
                        scratch = Log.growInts(scratch, scratch.length);
                    }
                    // Record the positions of referenced macro parameters.
                    // The high order 24 bits contain the reference position
                    // and the low order 8 bits contain the parameter index.
                    scratch[params_found++] =
                        start_index << 8 | op;
                    // Only the first parameter that matches an operand is recorded.
                    break;
                }
            }
        }
        // Reduce the reference table, if needed.
        this.paramRefs = new int[params_found];
        System.arraycopy(scratch, 0, this.paramRefs, 0, params_found);
    }
    /**
     * Determines if this macro matches the desired name
     * and argument count.
     * @param name  The name of the macro.
     * @param argsCount The number of arguments.
     * @return A flag.
     */
    final boolean match(final String name, final int argsCount) {
        // The argument count must equal the parameter count exactly. Function macros have no
        // varargs.
        return name.equals(this.name) &&
            argsCount == this.parts.length - 1;
    }
    /**
     * Method that replaces the parameter references of a
     * function macro, to generate a function macro to
     * return to the evaluator.
     * @param args The function arguments.
     * @return A function macro.
     * @throws FontException if the function is invalid.
     */
    final String expand(final String[] args) throws FontException {
        if (invalid) {
            throw new FontException("Invalid Function");
        }
        // The buffer is shared by every call on this instance, so expansions of one macro must not
        // overlap.
        this.buffer.delete(0, this.buffer.length());
        // The last part is the function expression.
        this.buffer.append(this.parts[this.parts.length - 1]);
        // Replace function parameter references within macro
        // body function expression with corresponding
        // function argument expressions.
        for (int r = this.paramRefs.length - 1; r >= 0; r--) {
            // References are applied from last to first. A replacement longer or shorter than the
            // name then cannot shift the positions of references still to be applied.
            int ref = this.paramRefs[r];
            // For example, a ref of 1282 (5 << 8 | 2) gives position 5 and parameter index 2.
            int ref_position = ref >>> 8;
            int param_index = ref & 0xFF;
            String param = this.parts[param_index];
            this.buffer.replace(ref_position, ref_position + param.length(),
                args[param_index]);
        }
        return this.buffer.toString();
    }
}
