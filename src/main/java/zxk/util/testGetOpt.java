/*
 * Drives GetOpt in long-option mode from the command line. Six long options are registered
 * alongside the short option string, and getopt is called in a loop until it returns -1, printing
 * one line for each recognized option. The remaining arguments are listed afterwards. If getopt
 * throws a parse error, the loop stops and the error message is printed. The process always exits
 * with status 0.
 */
package zxk.util;

public class testGetOpt
//=======================
{


    public static void main(
        String[] args
        )
        //----------------
    {

        int prevIndex = -1;
        int longind;

        // Index i of the three arrays describes the same long option; getopt rejects the set on
        // its first call if the array lengths differ.
        String[] longOptionName = new String[6];
        longOptionName[0] = "add";
        longOptionName[1] = "append";
        longOptionName[2] = "delete";
        longOptionName[3] = "verbose";
        longOptionName[4] = "create";
        longOptionName[5] = "file";

        int[] longOptionHasArg = new int[6];
        longOptionHasArg[0] = GetOpt.REQ_ARG;
        longOptionHasArg[1] = GetOpt.REQ_ARG;
        longOptionHasArg[2] = GetOpt.REQ_ARG;
        longOptionHasArg[3] = GetOpt.NO_ARG;
        longOptionHasArg[4] = GetOpt.REQ_ARG;
        // file's optional argument is only taken from the same element, as in --file=x; the
        // REQ_ARG options also accept the following element.
        longOptionHasArg[5] = GetOpt.OPT_ARG;

        // Every long option returns 0, so case 0 below handles all of them and longind tells which
        // one matched.
        int[] longOptionValue = new int[6];
        longOptionValue[0] = 0;
        longOptionValue[1] = 0;
        longOptionValue[2] = 0;
        longOptionValue[3] = 0;
        longOptionValue[4] = 0;
        longOptionValue[5] = 0;

        GetOpt opt = new GetOpt( );

        opt.setInputArgs(args);
        // a and b take no argument, c requires one, d takes an optional argument attached to the
        // same element, and each digit is a flag of its own.
        opt.setShortOption("abc:d::0123456789");
        opt.setLongOptionName(longOptionName);
        opt.setLongOptionHasArg(longOptionHasArg);
        opt.setLongOptionValue(longOptionValue);
        opt.setOptionMode(GetOpt.LONG_OPT);

        try
        {
            while (true)
{
                // optind is read before the call, while it still names the element of this option.
                int optind = opt.getOptind( );
                int o = opt.getopt( );
                // longind holds the last matched long option and only means something when o is 0.
                longind = opt.getLongind( );

                if (o == -1)
                {
                    break;
                }

                switch (o)
                {
                    case 0:
                        System.out.print("option " + longOptionName[longind]);
                        if (opt.getOptarg( ) != null)
                        {
                            System.out.print(" with arg " + opt.getOptarg( ));

                        }
                        else
                        {
                            // --file given without = leaves optarg null, which leads to this
                            // branch.
                            if ((longOptionName[longind]).equals("file"))
                            {
                                System.out.println("\nInput file name from tty...");

                            }
                        }

                        System.out.println("");
                        break;

                    case 'a':
                        System.out.println("option a");
                        break;

                    case 'b':
                        System.out.println("option b");
                        break;

                    case 'c':
                        System.out.println("option c with value `" + opt.getOptarg( ) + "'");
                        break;

                    case 'd':
                        System.out.println("option d with value `" + opt.getOptarg( ) + "'");
                        break;

                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // -12 yields two digits from one element, so optind is the same for both
                        // calls and nothing is printed; -1 -2 gives different optind values and
                        // prints the message.
                        if (prevIndex != -1 && (optind != prevIndex))
{
                            System.out.println("digits occur in two different argv-elements.");
                        }
                        prevIndex = optind;
                        System.out.println("option " + (char) o);
                        break;

                    case '?':
                        break;

                    default:
                        System.out.println("?? getopt returned character code " + o + " ??");
                }
            }
        }
        catch (GetOptException ex)
        {
            System.out.println(ex.getMessage( ));
        }
        // Unless the POSIXLY_CORRECT system property is set, getopt permutes args in place,
        // because setInputArgs keeps the same array. After -1, optind therefore points at the
        // non-options moved to the end. After an exception, the printed elements may still include
        // options that were never scanned.
        if (opt.getOptind( ) < args.length)
{
            System.out.println("non-option ARGV-elements: ");
            int optind = opt.getOptind( );
            while (optind < args.length)
{
                System.out.print(args[optind++] + " ");
            }
            System.out.println("");
        }
        // With no arguments, getopt returns -1 at once, so the only output is this usage line.
        if (args.length == 0)
{
            System.out.println("Usage: GetOpt -a -b -c xxx -d [xxx] -0123456789 " + "--add=xxx --delete=xxx --append=xxx --verbose --create=xxx --file=[xxx]");
        }
        System.exit(0);
    }
}
