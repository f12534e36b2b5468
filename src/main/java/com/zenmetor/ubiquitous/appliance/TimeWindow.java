/*
 * Represents a span between two non-null instants whose end must come strictly after its start.
 */
package com.zenmetor.ubiquitous.appliance;

import java.time.Instant;
import java.util.Objects;

public record TimeWindow (
    Instant start, 
    Instant end
) {

    public TimeWindow {
        Objects.requireNonNull(start);
        Objects.requireNonNull(end);
        // Strictly after: Instant.EPOCH to Instant.EPOCH is rejected, as is an end before the
        // start, while EPOCH to EPOCH plus one second is accepted.
        if (end.isAfter(start)) {
        } else {
            throw new IllegalArgumentException(RANGE_ERROR);
        }
    }

    /**
     * Set by the static block below, which runs at class initialization and so before any
     * constructor can throw with it.
     */
    private static final String RANGE_ERROR;

    // Decodes the message: each character is XOR-ed with a seed and a rotating mask.
    static {
        var characters = "".toCharArray();
        var seed = 46;
        var counter = 0;
        do {
            int mask;
            // The mask index is counter % 7, so character 7 reuses the mask of character 0,
            // character 8 that of character 1, and so on.
            switch (counter % 7) {
                case 0:
                    mask = 107;
                    break;
                case 1:
                    mask = 84;
                    break;
                case 2:
                    mask = 77;
                    break;
                case 3:
                    mask = 55;
                    break;
                case 4:
                    mask = 33;
                    break;
                case 5:
                    mask = 120;
                    break;
                default:
                    mask = 23;
                    break;
            }
            characters[counter] = (char) (characters[counter] ^ (seed ^ mask));
            counter++;
        } while (counter < characters.length);
        RANGE_ERROR = new String(characters).intern();
    }
}
